/*
 * Adapts a list of MenuNavigationItem objects to RecyclerView rows inflated from nav_drawer_row.
 * Each row shows the item's title and icon, or a default icon when the item has none, over a
 * background color that alternates by position. The list passed to the constructor is stored as
 * given, so delete and the caller share it.
 */
package com.obnolix.carpass.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolix.carpass.R;
import com.obnolix.carpass.Res;
import com.obnolix.carpass.navigation.MenuNavigationItem;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.MyViewHolder> {

    /**
     * The empty-list default is replaced in the constructor; delete on it would throw, since
     * Collections.emptyList cannot be changed.
     */
    List<MenuNavigationItem> data = Collections.emptyList();
    private LayoutInflater inflater;
    private Context context;
    private Res res;
    private Hashtable<String, String> styleConfiguration;

    /**
     * Wraps the context's Resources in a Res on first call and returns that same instance
     * afterwards.
     */
    public Resources getResources() {
        if (res == null) {
            res = new Res(context.getResources());
        }
        return res;
    }

    public NavigationDrawerAdapter(Context context, List<MenuNavigationItem> data) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;

    }

    /**
     * Removes from the shared list and notifies only that slot; position must be within 0..size-1,
     * or remove throws IndexOutOfBoundsException.
     */
    public void delete(int position) {
        data.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.nav_drawer_row, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final MenuNavigationItem menuNavigationItem = data.get(position);
        holder.title.setText(menuNavigationItem.getTitle());
        // The image view is looked up on every bind because the holder keeps only the title.
        ImageView image = holder.itemView.findViewById(R.id.image);
        // An icon id of 0 means no icon; the row then shows its layout's own image, so a recycled
        // row does not keep the icon from the item it showed before.
        if (menuNavigationItem.getIcon()!=0) {
            image.setImageResource(menuNavigationItem.getIcon());
        } else {
            image.setImageResource(R.drawable.workicon);
        }
        // Even positions get menu_color1 and odd ones menu_color2; positions 0 and 2 share a
        // color, 1 and 3 the other.
        if(position%2 == 0){
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.menu_color1));
        }else{
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.menu_color2));
        }

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Caches the title view so binding does not search the row for it each time.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title;


        public MyViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }
    }
}
