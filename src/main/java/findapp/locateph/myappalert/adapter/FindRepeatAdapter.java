/*
 * Lists repeat choices whose selection lives in a static FindShare index rather than in the
 * adapter. Each bind compares its position with lastRepeat_no or lastRepeat_no_sms to pick the
 * selected or unselected image. A tap writes its position to the same field and redraws every row
 * with notifyDataSetChanged, so the tapped row is the one drawn as selected afterwards.
 */
package findapp.locateph.myappalert.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import findapp.locateph.myappalert.R;
import findapp.locateph.myappalert.common.FindShare;

import java.util.ArrayList;

/**
 * Shows repeat choices for "CALL" or, for any other type, the SMS variant. The chosen position
 * lives in static FindShare fields shared across screens.
 */
public class FindRepeatAdapter extends RecyclerView.Adapter<FindRepeatAdapter.MyViewHolder> {
    /**
     * Replaced by the constructor argument. getItemCount reads its size, so the list passed in
     * must not be null.
     */
    ArrayList<String> arrayList= new ArrayList<String>();
    Context mcontext;

    /**
     * Compared with "CALL" both when binding and when a row is tapped, and that comparison picks
     * which static field is read and written.
     */
    String type;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView txtview;
        ImageView imgview;
        LinearLayout linlay;

        public MyViewHolder(View view) {
            super(view);
            txtview = view.findViewById(R.id.tv_repeat);
            imgview = view.findViewById(R.id.img_repeat);
            linlay=view.findViewById(R.id.lout_repeat);
        }
    }

    public FindRepeatAdapter(Context mcontext, ArrayList<String> arrayList,String type) {
        super();
        this.mcontext= mcontext;
        this.arrayList=arrayList;
        this.type=type;
    }

    @Override
    public FindRepeatAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.find_row_repeat, parent, false);
        return new FindRepeatAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(FindRepeatAdapter.MyViewHolder holder, final int position) {
        try {
            // Position 0 is set to GONE in the SMS branch and nothing makes it visible again.
            // Keeping holders out of reuse stops another row from inheriting that hidden state.
            holder.setIsRecyclable(false);
            // type must be non-null. The match is exact and case-sensitive, and anything else takes
            // the SMS branch.
            if(type.equals("CALL")){
                Log.e("TAG", "bind...Last repeat---> " + FindShare.lastRepeat_no+"    position--->"+position);
                holder.txtview.setText("" + arrayList.get(position));
                if (FindShare.lastRepeat_no == position) {
                    holder.imgview.setBackgroundResource(R.drawable.repeat_selected);
                } else {
                    holder.imgview.setBackgroundResource(R.drawable.repeat_unselect);
                }
            }
            else{
                // In SMS mode the first entry is hidden and cannot be tapped. For example, with
                // three entries only positions 1 and 2 show, and if lastRepeat_no_sms is 0 no
                // visible row is drawn as selected.
                if(position==0){
                    holder.linlay.setVisibility(View.GONE);
                }
                else {
                    Log.e("TAG", "bind...Last repeat---> " + FindShare.lastRepeat_no_sms + "    position--->" + position);
                    holder.txtview.setText("" + arrayList.get(position));
                    if (FindShare.lastRepeat_no_sms == position) {
                        holder.imgview.setBackgroundResource(R.drawable.repeat_selected);
                    } else {
                        holder.imgview.setBackgroundResource(R.drawable.repeat_unselect);
                    }
                }
            }
            // Attached in both modes, including to the hidden SMS row at position 0.
            holder.linlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(type.equals("CALL")){
                        FindShare.lastRepeat_no=position;
                        Log.e("TAG", "click...Last repeat--->" + FindShare.lastRepeat_no);
                    }
                    else{
                        FindShare.lastRepeat_no_sms=position;
                        Log.e("TAG", "click...Last repeat--->" + FindShare.lastRepeat_no_sms);
                    }
                    // Redraws all rows so the previously selected row switches back to the
                    // unselected image.
                    notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            // A bind failure is only printed, leaving the row bound as far as it got.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

}
