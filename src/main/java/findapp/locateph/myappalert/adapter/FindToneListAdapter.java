/*
 * Binds tone rows the same way as Find1ToneListAdapter but keyed to the clap tone settings. A row
 * is selected when its name, passed through FindShare.removeExt, equals CLAP_SELECTED_TONE_NAME,
 * and binding that row saves its position under CLAP_SELECTED_TONE. Both adapters write
 * FindShare.Tone_Pos, so that field holds the position from whichever adapter last bound a
 * matching row.
 */
package findapp.locateph.myappalert.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import findapp.locateph.myappalert.R;
import findapp.locateph.myappalert.common.FindShare;
import findapp.locateph.myappalert.common.FindSharedPrefs;

import java.io.File;
import java.util.List;

public class FindToneListAdapter extends RecyclerView.Adapter<FindToneListAdapter.MyViewHolder> {
    private List<File> toneList;
    Context context;
    /**
     * Required, because every row tap calls it with no null check.
     */
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView txttonename;
        LinearLayout linlay1;
        ImageView img1;

        public MyViewHolder(View view) {
            super(view);
            linlay1=view.findViewById(R.id.ll_row_tone);
            img1=view.findViewById(R.id.img_select_tone);
            txttonename = view.findViewById(R.id.txt_tone_name);
        }
    }

    public FindToneListAdapter(Context context, List<File> toneList, OnItemClickListener mOnItemClickListener) {
        this.context = context;
        this.toneList = toneList;
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.find_row_tone_list_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        holder.txttonename.setText(FindShare.removeExt(context, toneList.get(position).getName()));

        String tone_name= FindSharedPrefs.getString(context,FindSharedPrefs.CLAP_SELECTED_TONE_NAME);
        String tone=FindShare.removeExt(context, toneList.get(position).getName());
        // The stored name must be non-null, since equals is called on it; the match is exact after
        // removeExt.
        if(tone_name.equals(tone))
        {

            // This write happens during binding, so the saved position reflects the current list
            // order only once the matching row has been drawn.
            FindSharedPrefs.save(context,FindSharedPrefs.CLAP_SELECTED_TONE,position);
            FindShare.Tone_Pos=position;
            holder.img1.setImageResource(R.drawable.selected_radio_btn);
            holder.img1.setColorFilter(ContextCompat.getColor(context, R.color.select_tone_radio));
        }
        else
        {
            holder.img1.setImageResource(R.drawable.radio_btn);
            holder.img1.setColorFilter(ContextCompat.getColor(context, R.color.tone_radio));
        }

        holder.linlay1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the position captured at bind time; the caller looks the file up in its
                // own list.
                mOnItemClickListener.onItemClick(view, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return toneList.size();
    }

    @Override
    public long getItemId(int position) {
        // Positions double as item ids, so an id changes whenever the list order does.
        return position;
    }

}
