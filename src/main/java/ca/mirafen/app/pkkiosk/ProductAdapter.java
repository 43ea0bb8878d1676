/*
 * Feeds menu products into a RecyclerView of product_item rows. Each bind fills the name in the
 * language held by OrderDB, the price, the count already in the order and the product image. A
 * sold-out product gets its image grayed and stamped with the sold-out text. updateProductList
 * swaps in a new list and resets each product's quantity, and taps go to the listener handed to
 * each ViewHolder when it is created.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.icu.text.DecimalFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {

    private static final String TAG = "CategoryAdapter";

    /**
     * "#0.00" keeps at least one integer digit and exactly two decimals, so 3.5 prints as "$3.50"
     * and 0.5 as "$0.50".
     */
    private static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#0.00");
    LayoutInflater productInflater;
    List<MenuDB.Product> productList;
    Context context;

    /**
     * Read only when a ViewHolder is created, so it must be set before rows first appear; holders
     * made earlier keep the listener they were given.
     */
    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public ProductAdapter(Context context, List<MenuDB.Product> products){
        this.context = context;
        this.productList = products;
        productInflater = LayoutInflater.from(context);
    }

    public void updateProductList(List<MenuDB.Product> products){
        this.productList = products;
        for (int i=0; i<productList.size(); i++) {
            MenuDB.Product product = productList.get(i);
            // Quantity is reset to MinQty on the product objects themselves, so any quantity they
            // held before is lost.
            product.Quantity = product.MinQty;
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = productInflater.inflate(R.layout.product_item, parent, false);
        return new ViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MenuDB.Product indexProduct = productList.get(position);
        OrderDB orderDB = LocalDB.getOrderDB();
        if(orderDB.getLanguage().equals("zh")){
            holder.name.setText(indexProduct.Name2);
        }else{
            holder.name.setText(indexProduct.Name1);
        }

        holder.price.setText("$" + DECIMAL_FORMAT.format(indexProduct.Price));
        // INVISIBLE, unlike GONE, keeps the counter's layout space when no count shows.
        int count = orderDB.getProductCounter(indexProduct);
        if (count > 0) {
            String text = "(" + Integer.toString(count) + ")";
            holder.counter.setText(text);
            holder.counter.setVisibility(View.VISIBLE);
        } else {
            holder.counter.setVisibility(View.INVISIBLE);
        }
        if (indexProduct.hasImage) {
            holder.productItemImageView.setImageBitmap(indexProduct.image);
        } else {
            holder.productItemImageView.setImageResource(R.drawable.item_default_icon);
        }
        if (indexProduct.soldOut) {
            // Reads back the image set just above. The cast requires a BitmapDrawable, which holds
            // for setImageBitmap and must also hold for the default icon resource.
            Drawable drawable = holder.productItemImageView.getDrawable();
            Bitmap bitmap = convertToGrayscale(((BitmapDrawable) drawable).getBitmap());
            Bitmap newBitmap = addTextToBitmap(bitmap, context.getResources().getString(R.string.Soldout));  // 将文字绘制在图片上
            holder.productItemImageView.setImageBitmap(newBitmap);
        }
    }

    @Override
    public int getItemCount() {
        return productList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        private TextView name;
        private TextView price;
        private TextView counter;
        private View view;
        private ImageView productItemImageView;
        public ViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            view = itemView;
            name = itemView.findViewById(R.id.productNameTextView);
            price = itemView.findViewById(R.id.productPriceTextView);
            counter = itemView.findViewById(R.id.productCountTextView);
            productItemImageView = itemView.findViewById(R.id.productItemImageView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(position);
                        }
                    }
                }
            });
        }
    }

    private Bitmap addTextToBitmap(Bitmap bitmap, String text) {
        // Draws on a mutable copy, so the grayscale input bitmap is left unchanged.
        Bitmap resultBitmap = bitmap.copy(bitmap.getConfig(), true);
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);  // 设置文字颜色为红色
        // The text size starts at 10 and grows by 1 until the text is wider than 55% of the
        // bitmap. For a 200-pixel-wide image it stops at the first size wider than 110 pixels, so
        // the text ends just past that width.
        float textSize = 10;  // 设置初始文字大小
        // 动态增大字体，直到文字宽度超过图片宽度的 55%
        while (true) {
            paint.setTextSize(textSize);
            float textWidth = paint.measureText(text);
            if (textWidth > bitmap.getWidth() * 0.55) {
                break;
            }
            textSize += 1;
        }
        // 获取文字垂直居中的位置
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float fontHeight = fontMetrics.descent - fontMetrics.ascent;     // 字体高度
        // ascent is negative, so subtracting it moves the baseline down. For a height of 200, an
        // ascent of -30 and a descent of 8, fontHeight is 38 and the baseline lands at 81 + 30 =
        // 111, centring the glyph box.
        float offsetY = (bitmap.getHeight() - fontHeight) / 2 - fontMetrics.ascent;  // 调整偏移量，使文字在图片中央
        // 水平居中
        float offsetX = (bitmap.getWidth() - paint.measureText(text)) / 2;
        canvas.drawText(text, offsetX, offsetY, paint);
        return resultBitmap;
    }

    private Bitmap convertToGrayscale(Bitmap originalBitmap) {
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        // A new ARGB_8888 bitmap of the same size receives the filtered draw. Saturation 0.1
        // leaves a trace of colour rather than full gray.
        Bitmap grayscaleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(grayscaleBitmap);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0.1f);    // 设置饱和度为0.1，接近去色
        ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(colorMatrixFilter);
        canvas.drawBitmap(originalBitmap, 0, 0, paint);
        return grayscaleBitmap;
    }
}
