/*
 * Binds tone files into radio-button rows and forwards row taps to the caller's listener with the
 * row position. A row is drawn as selected when its name, passed through FindShare.removeExt,
 * equals the name stored under SELECTED_TONE_NAME. Binding that row also saves its position under
 * SELECTED_TONE and in FindShare.Tone_Pos, so the stored position follows the list order at the
 * time the row is drawn.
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

public class Find1ToneListAdapter extends RecyclerView.Adapter<Find1ToneListAdapter.MyViewHolder>{
    private List<File> toneList;
    Context mcontext;
    /**
     * Called on every row tap with no null check, so callers must pass a listener.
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

    public Find1ToneListAdapter(Context mcontext, List<File> toneList, OnItemClickListener mOnItemClickListener) {
        this.mcontext = mcontext;
        this.toneList = toneList;
        this.mOnItemClickListener = mOnItemClickListener;
    }


    @Override
    public Find1ToneListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.find_row_tone_list_item, parent, false);
        return new Find1ToneListAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(Find1ToneListAdapter.MyViewHolder holder, final int position) {
        holder.txttonename.setText(FindShare.removeExt(mcontext, toneList.get(position).getName()));

        String tone_name=FindSharedPrefs.getString(mcontext,FindSharedPrefs.SELECTED_TONE_NAME);
        String tone=FindShare.removeExt(mcontext, toneList.get(position).getName());
        // equals is called on the stored name, so it must be non-null. A row whose name after
        // removeExt matches it exactly gets the selected image and colour.
        if(tone_name.equals(tone))
        {
            // The saved position changes only when the matching row is bound, for example after
            // the list is reordered and that row scrolls into view.
            FindSharedPrefs.save(mcontext,FindSharedPrefs.SELECTED_TONE,position);
            FindShare.Tone_Pos=position;
            holder.img1.setImageResource(R.drawable.selected_radio_btn);
            holder.img1.setColorFilter(ContextCompat.getColor(mcontext, R.color.select_tone_radio));
        }
        else
        {
            holder.img1.setImageResource(R.drawable.radio_btn);
            holder.img1.setColorFilter(ContextCompat.getColor(mcontext, R.color.tone_radio));
        }

        holder.linlay1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the position captured at bind time; the listener maps it back into the
                // list itself.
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
        // Ids are just positions, so an item's id changes when it moves.
        return position;
    }
}
