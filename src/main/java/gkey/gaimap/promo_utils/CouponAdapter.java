/*
 * Binds a list of CouponItem to item_coupon rows. A tap on a row starts the Coupon screen with the
 * item serialized under EXTRA_PROMO_ITEM. The list is stored as given, not copied, so changes to
 * it need the matching RecyclerView notify call. When the context is an Activity, the row image is
 * animated into the new screen as a shared element, matched by its transition name.
 */
package gkey.gaimap.promo_utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import gkey.gaimap.Coupon;
import gkey.gaimap.R;

import java.util.List;

/** Rows of PromoActivity: picture, title, company, discount and cost; a tap opens Coupon. */
public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.Holder> {
    private final Context context;
    private final List<CouponItem> items;

    public CouponAdapter(Context context, List<CouponItem> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_coupon, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        CouponItem item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.company.setText(item.getCompany());
        holder.discount.setText(item.getDiscount());
        // The cost is passed as text through getAutocoins; passing an int to setText would look it
        // up as a string resource id.
        holder.cost.setText(item.getAutocoins());
        // Transition names are unique per coupon id and must match the name given to
        // makeSceneTransitionAnimation below.
        holder.image.setTransitionName(item.getTransitionName());
        // Picasso is called only for a non-empty URL. fit and centerCrop scale the image to the
        // ImageView's measured size.
        if (item.getImageUrl() != null && item.getImageUrl().length() > 0)
            Picasso.get().load(item.getImageUrl()).fit().centerCrop().into(holder.image);
        // A new listener is set on each bind so that it captures this position's item and holder.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, Coupon.class);
            intent.putExtra("EXTRA_PROMO_ITEM", item);
            // A scene transition needs an Activity. With any other context the screen starts
            // without the animation.
            if (context instanceof Activity) {
                context.startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(
                        (Activity) context, holder.image, item.getTransitionName()).toBundle());
            } else {
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title, company, discount, cost;

        Holder(View view) {
            super(view);
            image = view.findViewById(R.id.coupon_img);
            title = view.findViewById(R.id.coupon_title);
            company = view.findViewById(R.id.coupon_company);
            discount = view.findViewById(R.id.coupon_discount);
            cost = view.findViewById(R.id.coupon_cost);
        }
    }
}
