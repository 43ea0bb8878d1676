/*
 * Feeds payment methods into a RecyclerView, inflating one payment_type_item per entry. Each bound
 * row shows the method name in the language held by OrderDB. It also shows either the image
 * carried on the payment entry or a bundled icon chosen from its Name1. Row taps go to the
 * listener registered through setOnItemClickListener, which receives the row's current adapter
 * position.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class PaymentTypeAdapter extends RecyclerView.Adapter<PaymentTypeAdapter.ViewHolder> {
    private static final String TAG = "PaymentTypeAdapter";
    private Context context;
    /**
     * Used as given; getItemCount and each bind read this list directly, so its size and order
     * decide the rows shown.
     */
    private List<PaymentDB.Payment> data;
    private LayoutInflater layoutInflater;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * May stay null; taps are then ignored.
     */
    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public PaymentTypeAdapter(Context context, List<PaymentDB.Payment> paymentTypeList) {
        this.context = context;
        this.data = paymentTypeList;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public PaymentTypeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = layoutInflater.inflate(R.layout.payment_type_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        holder.initData(i);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private TextView paymentTypeName;
        private ImageView paymentTypeImage;
        private LinearLayout paymentItemButton;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            paymentTypeName =  itemView.findViewById(R.id.paymentTypeItemNameTextView);
            paymentTypeImage = itemView.findViewById(R.id.paymentTypeItemImageView);
            paymentItemButton = itemView.findViewById(R.id.PaymentItemButton);
        }

        public void initData(int i) {
            PaymentDB.Payment dataItem = data.get(i);
            LocalDB.getOrderDB();
            // Only "zh" selects Name2; any other language shows Name1.
            if (OrderDB.language.equals("zh")) {
                paymentTypeName.setText(dataItem.Name2);
            } else {
                paymentTypeName.setText(dataItem.Name1);
            }

            // A server image wins. Otherwise Name1 is lowercased with spaces removed before
            // matching, so "American Express" selects payment_type_ae and "WeChat Pay" selects
            // payment_type_wechatpay. Names that match no case get the default icon.
            if (dataItem.image != null) {
                // Set the payment type image if it has from server.
                paymentTypeImage.setImageBitmap(dataItem.image);
            } else {
                // set a default image if it doesn't have
                switch (dataItem.Name1.toLowerCase().replace(" ", "")) {
                    case "visa": paymentTypeImage.setImageResource(R.drawable.visa); break;
                    case "mastercard": paymentTypeImage.setImageResource(R.drawable.mastercard); break;
                    case "cash": paymentTypeImage.setImageResource(R.drawable.cash); break;
                    case "wechatpay": paymentTypeImage.setImageResource(R.drawable.payment_type_wechatpay); break;
                    case "alipay": paymentTypeImage.setImageResource(R.drawable.payment_type_alipay); break;
                    case "americanexpress": paymentTypeImage.setImageResource(R.drawable.payment_type_ae); break;
                    case "vipcredit": paymentTypeImage.setImageResource(R.drawable.vip_tag); break;
                    default: paymentTypeImage.setImageResource(R.drawable.payment_type_default_icon);
                }
            }

            // The click handler is replaced on every bind. The position is read at tap time rather
            // than taken from i, so a row that has moved reports where it is now, and a row being
            // removed, at NO_POSITION, reports nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            itemClickListener.onItemClick(position);
                        }
                    }
                }
            });

        }
    }
}
