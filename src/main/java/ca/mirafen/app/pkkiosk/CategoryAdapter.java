/*
 * Lists menu categories as tappable tiles and tracks which one is styled as selected. The
 * selection is held in two adapter fields that point at a tile's layout and name view, not at a
 * position. Binding position 0 records that tile as the first selection. Each click restyles the
 * recorded views to the plain look, then styles and records the tapped tile. The click listener is
 * handed to each ViewHolder when it is created.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    private static final String TAG = "CategoryAdapter";
    List<MenuDB.Category> categoryList;
    Context context;

    LayoutInflater categoryInflater;
    /**
     * Views of the tile styled as selected; they stay null until position 0 is bound or a tile is
     * clicked.
     */
    ConstraintLayout constraintLayoutCurrentCategory;
    TextView textViewCurrentCategoryName;

    private OnItemClickListener mListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * The list is stored as given; getItemCount treats a null list as empty.
     */
    public CategoryAdapter(Context context, List<MenuDB.Category> categoryList) {
        this.context = context;
        this.categoryList = categoryList;
        this.categoryInflater = LayoutInflater.from(context);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }


    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = categoryInflater.inflate(R.layout.category_item, parent, false);
        // The listener is passed in at creation, so setOnItemClickListener must run before holders
        // are made; holders made earlier keep the listener that was current then.
        return new ViewHolder(view, mListener);
    }

    // binds the data to the textView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MenuDB.Category category = categoryList.get(position);
        LocalDB.getOrderDB();
        // Chinese ("zh") shows Name2; any other language shows Name1.
        if ( OrderDB.language.equals("zh")) {
            holder.name.setText(category.Name2);
        } else {
            holder.name.setText(category.Name1);
        }
        if (category.hasImage) {
            holder.categoryItemImageView.setImageBitmap(category.image);
        } else {
            holder.categoryItemImageView.setImageResource(R.drawable.item_default_icon);
        }

        // set the first category as selected
        if (position == 0) {
            // Only position 0 is styled here; other positions get no background or text color
            // change on bind, so their look comes from the layout or from an earlier use of the
            // view.
            holder.constraintLayoutCategory.setBackgroundResource(R.drawable.category_frame);
            constraintLayoutCurrentCategory = holder.constraintLayoutCategory;
            holder.name.setTextColor(context.getColor(R.color.white));
            textViewCurrentCategoryName = holder.name;
        }


    }

    // total number of rows
    @Override
    public int getItemCount() {
        if (categoryList == null) {
            return 0;
        } else {
            return categoryList.size();
        }
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView categoryItemImageView;
        ConstraintLayout constraintLayoutCategory;

        /**
         * The constructor parameter shadows the adapter's mListener field, so clicks go to the
         * listener passed at creation, and a null one makes taps do nothing.
         */
        public ViewHolder(View itemView, OnItemClickListener mListener) {
            super(itemView);
            name = itemView.findViewById(R.id.categoryItemNameTextView);
            // get reference to imageview within category item
            categoryItemImageView = itemView.findViewById(R.id.categoryItemImageView);
            // get reference to constraint layout within category item
            constraintLayoutCategory = itemView.findViewById(R.id.categoryItemLayout);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        int position = getAdapterPosition();
                        // NO_POSITION means the holder is no longer tied to an item, for example
                        // during a removal, so the tap is ignored.
                        if (position != RecyclerView.NO_POSITION) {
                            // The listener runs before the restyle; R.color.background with black
                            // text is the plain look, category_frame with white text the selected
                            // one. Example: tapping tile 0 and then tile 3 leaves 0 plain and 3
                            // framed.
                            mListener.onItemClick(position);
                            // reset the previous category background
                            if (constraintLayoutCurrentCategory != null) {
                                constraintLayoutCurrentCategory.setBackgroundResource(R.color.background);
                            }
                            // highlight the clicked category
                            constraintLayoutCategory.setBackgroundResource(R.drawable.category_frame);
                            // set new category to selected style
                            constraintLayoutCurrentCategory = constraintLayoutCategory;
                            if (textViewCurrentCategoryName != null) {
                                textViewCurrentCategoryName.setTextColor(context.getColor(R.color.black));
                            }
                            name.setTextColor(context.getColor(R.color.white));
                            textViewCurrentCategoryName = name;
                        }
                    }
                }
            });
        }
    }
}
