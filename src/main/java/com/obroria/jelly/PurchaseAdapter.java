/*
 * Shows each subscription plan as a row with its name, price, currency and a radio button, and
 * keeps a single selection across rows. A tap on a row's radio button records that row's position
 * and SKU. It then rebinds every row so only the chosen one stays checked, and getSelectedSku
 * gives the activity the SKU to buy.
 */
package com.obroria.jelly;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class PurchaseAdapter extends RecyclerView.Adapter<PurchaseAdapter.ViewHolder> {


    private Context context;
    private List<PurchaseActivity.Subscription> subscriptions;
    /**
     * -1 means no row is checked; rows stay unchecked until setSelectedSku runs, which the
     * activity calls with 0 right after attaching the adapter.
     */
    private int lastSelectedPosition = -1;
    private String selectedSku;


    public PurchaseAdapter(Activity context, List<PurchaseActivity.Subscription> subscriptions) {

        this.context = context;
        this.subscriptions = subscriptions;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_purchase, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder customViewHolder, final int i) {
        PurchaseActivity.Subscription sub = subscriptions.get(i);
        customViewHolder.sku.setText(sub.name);
        customViewHolder.price.setText(sub.price);
        customViewHolder.currency.setText(sub.currency);
        // Checked state comes only from lastSelectedPosition, so a recycled view never keeps a
        // check from another row.
        customViewHolder.purchaseSelect.setChecked(lastSelectedPosition == i);



    }

    @Override
    public int getItemCount() {
        return subscriptions.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
         TextView sku;
         TextView price;
         TextView currency;

        public RadioButton purchaseSelect;
        ViewHolder(View view) {
            super(view);
            // The field named sku displays the plan's name, not its SKU.
            sku = (TextView)view.findViewById(R.id.sku);
            price = (TextView)view.findViewById(R.id.price);
            currency = (TextView)view.findViewById(R.id.currency);
            purchaseSelect = (RadioButton) view.findViewById(R.id.purchase_select);

            purchaseSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedSku = sku.getText().toString();
                    // setSelectedSku then stores the subscription's own SKU for this position,
                    // which is what getSelectedSku returns.
                    setSelectedSku(getAdapterPosition());
                }
            });
        }




    }

    /**
     * Records the position and that plan's SKU, then rebinds all rows so the previous check
     * clears. The position must be a valid list index, otherwise List.get throws.
     */
    public void setSelectedSku(int position){
        PurchaseActivity.Subscription sub = subscriptions.get(position);
        this.lastSelectedPosition = position;
        this.selectedSku = sub.sku;
        notifyDataSetChanged();
    }


    /**
     * Null until a row is selected; the activity's purchase button ignores taps while it is null.
     */
    public String getSelectedSku(){
        return this.selectedSku;
    }

}
