/*
 * RecyclerView adapter that lists server entries, each with a name, a logo chosen by its network
 * code and a radio button. initData replaces the whole list together with the currently selected
 * IP and the click listener. The radio button shows checked only for the entry whose ip equals
 * that IP. Clicks anywhere on a row go to the listener, which decides the new selection.
 */
package com.renmevik.rajvpn.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.renmevik.rajvpn.R;
import com.renmevik.rajvpn.mdoels.CountryNameCOdeModel;

import java.util.ArrayList;
import java.util.Objects;

public class CountryListAdapter extends RecyclerView.Adapter<CountryListAdapter.ViewHolder> {

    private ArrayList<CountryNameCOdeModel> dataList = new ArrayList<>();
    /**
     * The IP of the selected entry; rows compare against it on every bind.
     */
    private String passedIp = "";

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list do not
     * show until initData is called again; the whole list is then redrawn.
     */
    public void initData(ArrayList<CountryNameCOdeModel> arrayList, String ip, onRadioPressedListener listener) {
        dataList.clear();
        dataList.addAll(arrayList);
        this.passedIp = ip;
        this.listener = listener;
        notifyDataSetChanged();
    }

    onRadioPressedListener listener;

    public interface onRadioPressedListener {
        void onRadioClicked(int value, CountryNameCOdeModel model);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int i) {
        CountryNameCOdeModel model = dataList.get(i);

        holder.countryName.setText(model.getCountryName());
        holder.countryLogo.setBackgroundResource(R.drawable.light_deep_gray_flil_with_rounded_gray_border);

        // Network "1" gets the R.drawable.etisalat image and any other number gets ic_du_logo; a
        // network value that is not a number makes parseInt throw.
        if (Integer.parseInt(model.getNetwork()) == 1) {
            holder.countryLogo.setImageResource(R.drawable.etisalat);
        } else {
            holder.countryLogo.setImageResource(R.drawable.ic_du_logo);
        }

        // Objects.equals also handles a null ip on either side, so a null model ip is checked only
        // when passedIp is null too.
        holder.radioButton.setChecked(Objects.equals(model.ip, passedIp));

        holder.itemLayout.setOnClickListener(view -> {
            if (listener != null) {
                listener.onRadioClicked(i, model);
            }
        });

        // The button is unchecked right away, so a tap alone never marks a row; it shows checked
        // only after initData is called with that row's IP.
        holder.radioButton.setOnClickListener(view -> {
            holder.radioButton.setChecked(false);
            if (listener != null) {
                listener.onRadioClicked(i, model);
            }

        });

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_view_country_items, viewGroup, false);
        return new ViewHolder(itemView);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView countryName;
        RadioButton radioButton;
        ImageView countryLogo;
        ConstraintLayout itemLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            countryName = itemView.findViewById(R.id.countryName);
            radioButton = itemView.findViewById(R.id.radioButtonIsChecked);
            countryLogo = itemView.findViewById(R.id.countryLogo);
            itemLayout = itemView.findViewById(R.id.theItemLayout);
        }
    }
}
