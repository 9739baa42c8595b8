/*
 * Feeds an array of KeyView keys to a RecyclerView grid and reports key presses back to the owning
 * KeyboardFragment. Stable ids come from each key's own id, so a clicked view's tagged key can be
 * mapped back to its array position before the fragment gets a keyPress action. Long presses send
 * the key code instead. Binding sets the label or image and follows the fragment's shift state.
 * When the use_scale resource is on, binding also sizes and spaces each cell by its KeyType. Focus
 * changes recolor the cell and announce the focused key through the global action channel.
 */
package ag.a24h.widgets.keyboard;

import ag.a24h.R;

import static ag.common.tools.GlobalVar.GlobalVars;
import static ag.common.tools.GlobalVar.scaleVal;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class KeyboardAdapter extends RecyclerView.Adapter<KeyboardAdapter.KeyViewHolder> implements View.OnClickListener, View.OnFocusChangeListener, View.OnLongClickListener {
    protected static final String TAG = "KeyboardAdapter";
    private final KeyboardFragment keyboardFragment;

    /**
     * Current keys in display order. The array is replaced as a whole through setData and read by
     * every lookup below.
     */
    KeyView[] mDataSet;

    public KeyView[] get() {
        return mDataSet;
    }

    public class KeyViewHolder extends RecyclerView.ViewHolder  {
        KeyView data;

        KeyViewHolder(View itemView)   {
            super(itemView);
        }
    }

    /**
     * Reads the key stored as the view's tag during binding and converts its id to the current
     * position, so the fragment receives an index into the array rather than the key code.
     */
    public void onClick(View view) {
        KeyView data = (KeyView)view.getTag();
        keyboardFragment.action("keyPress", getPosition(data.getId()));
    }

    /**
     * Sends the key code, unlike onClick. Returning false leaves the long press unconsumed, so
     * Android still delivers the ordinary click when the press is released and the fragment gets
     * both actions.
     */
    @Override
    public boolean onLongClick(View view) {
        KeyView data = (KeyView)view.getTag();
        keyboardFragment.action("longKeyPress", data.code);
        return false;
    }

    /**
     * Recolors both the label and the image tint, so the cell looks the same whichever of the two
     * is visible.
     */
    @Override
    public void onFocusChange(View view, boolean focus) {
        ((TextView)view.findViewById(R.id.name)).setTextColor(view.getResources().getColor( focus ? R.color.keyboard_text_color_focus : R.color.keyboard_text_color ));
        ((ImageView)view.findViewById(R.id.img)).setColorFilter(view.getResources().getColor( focus ? R.color.keyboard_text_color_focus : R.color.keyboard_text_color ));
    }

    public KeyboardAdapter(KeyboardFragment fragment) {
        keyboardFragment = fragment;
        // Stable ids let RecyclerView track cells by key id rather than by position; getItemId
        // supplies those ids.
        setHasStableIds(true);
        // Starts with the key list of the layout shared through KeyView as it stands at
        // construction. Later layout changes reach the grid only through setData.
        mDataSet = KeyView.getKeyBoard().list(false);
    }

    public void setData(KeyView[] dataList) {
        mDataSet = dataList;
        // Redraws the whole grid, since no per-item change is known.
        notifyDataSetChanged();
    }
    @Override
    public long getItemId(int position) {
        // Falls back to the default id when no array is set or the position is past its end.
        if(mDataSet != null && position < mDataSet.length)
            return mDataSet[position].getId();
        else
            return super.getItemId(position);
    }
    /**
     * Linear scan from id back to index. When no key has the id, the loop runs to the end and
     * returns the array length, one past the last index. The value -1 comes back only when no
     * array is set.
     */
    public long getPosition(long id) {
        int i;
        if(mDataSet != null) {
            i = 0;
            for(KeyView item: mDataSet) {
                if(item.getId() == id)
                    return i;
                i++;
            }
        } else
            i = -1;
        return i;
    }
    @Override
    public void onBindViewHolder(KeyViewHolder holder, final int listPosition) {
        // Binding is driven by the key stored in the holder. The same key is also put in the view
        // tag below for the click handlers.
        holder.data = mDataSet[listPosition];

        ImageView img = holder.itemView.findViewById(R.id.img);
        TextView name = (TextView) holder.itemView.findViewById(R.id.name);

        // Case here depends on the fragment's shift state, not on showValue's own flag. With shift
        // off, a one-character label such as "q" stays lower case, while a longer label such as
        // "ok" is shown as "OK" either way. With shift on, every label is upper-cased.
        String key = holder.data.showValue();
        if(key.equals("^"))
            Log.i(TAG, "key:"+key);
        name.setText(!keyboardFragment.getShift() && key.length() <= 1 ? key.toLowerCase() : key.toUpperCase());
        // Recycled cells may still show an image from an earlier key, so each bind starts from the
        // text-only state and the image cases switch back.
        img.setVisibility(View.GONE);
        name.setVisibility(View.VISIBLE);

        // All sizing happens only when the use_scale resource is true. Otherwise the cell keeps
        // the layout's own size, and image keys show no image because the image stays hidden.
        if(holder.itemView.getResources().getBoolean(R.bool.use_scale)) {
            // Undoes the GONE state that an EMPTY or NONE key may have left on a recycled cell.
            holder.itemView.setVisibility(View.VISIBLE);
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams)holder.itemView.getLayoutParams();
            // Default height of 44 before scaling, kept by types whose case sets no height, such
            // as IMAGE2 or NUM.
            lp.height = scaleVal(44);
            // Each case sets margins, width and sometimes height for its key type. Cases that read
            // the key's own margin field use it as the left margin, so keys of one type can be
            // shifted individually.
            switch (holder.data.type) {
                case IMAGE2:
                    name.setVisibility(View.GONE);
                    img.setImageResource(holder.data.drawable );
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    lp.setMargins(scaleVal(-10), scaleVal(0), scaleVal(10), scaleVal(10));
                    lp.width = scaleVal(100);
                    img.setVisibility(View.VISIBLE);
                    break;
                case IMAGE3:
                    name.setVisibility(View.GONE);

                    // While the fragment's shift is active, the shift key is drawn with its on
                    // image, so it shows the current state after a rebind.
                    if(holder.data.drawable == R.drawable.shift_off )
                        img.setImageResource(keyboardFragment.getShift() ? R.drawable.shift_on : holder.data.drawable);
                    else
                        img.setImageResource(holder.data.drawable );
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    lp.setMargins(scaleVal(holder.data.margin), scaleVal(0), scaleVal(10), scaleVal(10));
                    lp.width = scaleVal(100);
                    holder.itemView.setLayoutParams(lp);
                    img.setVisibility(View.VISIBLE);
                    break;
                case IMAGE4:
                    lp.setMargins(scaleVal(holder.data.margin), 0, scaleVal(10), scaleVal(10));
                    name.setVisibility(View.GONE);
                    img.setImageResource(holder.data.drawable );
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    lp.width = scaleVal(178);
                    lp.height = scaleVal(50);
                    holder.itemView.setLayoutParams(lp);
                    img.setVisibility(View.VISIBLE);
                    break;
                case IMAGE5:
                    lp.setMargins(scaleVal(-60), 0, scaleVal(10), scaleVal(10));
                    name.setVisibility(View.GONE);
                    img.setImageResource(holder.data.drawable );
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    lp.width = scaleVal(110);
                    lp.height = scaleVal(50);
                    holder.itemView.setLayoutParams(lp);
                    img.setVisibility(View.VISIBLE);
                    break;
                case IMAGE6:
                    lp.height = scaleVal(40);
                    lp.setMargins(scaleVal(95), 0, scaleVal(10), scaleVal(14));
                    name.setVisibility(View.GONE);
                    img.setImageResource(holder.data.drawable );
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    lp.width = scaleVal(269);
                    holder.itemView.setLayoutParams(lp);
                    img.setVisibility(View.VISIBLE);
                    break;
                case IMAGE7:
                    lp.setMargins(scaleVal(holder.data.margin), 0, scaleVal(10), scaleVal(14));
                    lp.setMargins(scaleVal(70), 0, scaleVal(0), scaleVal(8));
                    name.setVisibility(View.GONE);
                    img.setImageResource(holder.data.drawable );
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    lp.width = scaleVal(195);
                    lp.width = scaleVal(190);
                    holder.itemView.setLayoutParams(lp);
                    img.setVisibility(View.VISIBLE);
                    break;
                case IMAGE8:
                    lp.setMargins(scaleVal(holder.data.margin), 0, scaleVal(10), scaleVal(10));
                    name.setVisibility(View.GONE);
                    img.setImageResource(holder.data.drawable );
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    // 245f/2 passes 122.5 to scaleVal as a float, so this half-size width is not
                    // rounded before scaling.
                    lp.width = scaleVal(245f/2);
                    holder.itemView.setLayoutParams(lp);
                    img.setVisibility(View.VISIBLE);
                    break;
                case CHAR_ENG:
                    lp.setMargins(0, 0, scaleVal(10), scaleVal(10));
                    lp.width = scaleVal(63);
                    lp.height = scaleVal(40);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    break;
                case CHAR_ENG2:
                    lp.setMargins(scaleVal(holder.data.margin), 0, scaleVal(10), scaleVal(10));
                    lp.width = scaleVal(70);
                    lp.height = scaleVal(50);
                    lp.height = scaleVal(40);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    break;
                case CHAR:
                    lp.setMargins(scaleVal(holder.data.margin), 0, scaleVal(10), scaleVal(10));
                    lp.width = scaleVal(50);
                    lp.height = scaleVal(40);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    break;
                case NUM_WORD:
                    // Changes the same params object as lp, so the final setLayoutParams below
                    // still applies this width.
                    holder.itemView.getLayoutParams().width = scaleVal(102);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    name.setVisibility(View.GONE);
                    img.setImageResource(holder.data.drawable );
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    img.setVisibility(View.VISIBLE);
                    break;
                case IMAGE:
                    name.setVisibility(View.GONE);
                    // Same shift image swap as in the IMAGE3 case.
                    if(holder.data.drawable == R.drawable.shift_off )
                        img.setImageResource(keyboardFragment.getShift() ? R.drawable.shift_on : holder.data.drawable);
                    else
                        img.setImageResource(holder.data.drawable );
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    lp.setMargins(scaleVal(0), scaleVal(0), scaleVal(10), scaleVal(10));
                    lp.width = scaleVal(100);
                    lp.height = scaleVal(40);
                    img.setVisibility(View.VISIBLE);
                    break;
                // Hidden, zero-width and unfocusable, so the cell takes no room and focus
                // navigation skips it. NONE below is handled the same way.
                case EMPTY:
                    holder.itemView.setVisibility(View.GONE);
                    holder.itemView.getLayoutParams().width = 0;
                    holder.itemView.setFocusable(false);
                    holder.itemView.setClickable(false);
                    break;
                case NONE :
                    holder.itemView.getLayoutParams().width = scaleVal(0);
                    holder.itemView.setVisibility(View.GONE);
                    holder.itemView.setFocusable(false);
                    holder.itemView.setClickable(false);
                    break;
                case NUM_SMALL2 :
                    lp.setMargins(scaleVal(holder.data.margin), 0, scaleVal(0), scaleVal(8));
                    lp.width = scaleVal(195);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    break;
                case NUM_SMALL :
                    lp.height = scaleVal(40);
                    Log.i(TAG, "height: "+lp.height);
                    lp.setMargins(scaleVal(holder.data.margin), 0, scaleVal(10), scaleVal(10));
                    lp.width = scaleVal(127);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    break;
                case NUM_BIG :
                    lp.height = scaleVal(40);
                    lp.setMargins(scaleVal(holder.data.margin), 0, scaleVal(10), scaleVal(10));
                    lp.width = scaleVal(176);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    break;
                case NUM_BIG2 :
                    lp.height = scaleVal(40);
                    lp.setMargins(scaleVal(holder.data.margin), 0, scaleVal(10), scaleVal(10));
                    lp.width = scaleVal(269);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    break;
                case CHAR_WORD :
                    lp.setMargins(scaleVal(-10), scaleVal(0), scaleVal(10), scaleVal(10));
                    lp.width = scaleVal(100);
                    lp.height = scaleVal(40);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    break;
                case CHAR_WORD2 :
                    lp.setMargins(scaleVal(30), scaleVal(0), scaleVal(10), scaleVal(10));
                    lp.width = scaleVal(110);
                    lp.height = scaleVal(40);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    break;
                case CHAR_WORD3 :
                    lp.setMargins(scaleVal(10), scaleVal(0), scaleVal(10), scaleVal(10));
                    lp.width = scaleVal(110);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    break;
                case CHAR_WORD4 :
                    lp.setMargins(scaleVal(holder.data.margin), scaleVal(0), scaleVal(10), scaleVal(10));
                    lp.width = scaleVal(100);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    break;
                case CHAR_WORD5 :
                    lp.setMargins(scaleVal(holder.data.margin), 0, scaleVal(10), scaleVal(10));
                    lp.width = scaleVal(245f/2);
                    lp.height = scaleVal(40);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    break;
                case NUM :
                    lp.setMargins(scaleVal(holder.data.margin), 0, scaleVal(10), scaleVal(14));
                    lp.setMargins(scaleVal(holder.data.margin), 0, scaleVal(10), scaleVal(10));
                    lp.width = scaleVal(245f/2);
                    holder.itemView.setFocusable(true);
                    holder.itemView.setClickable(true);
                    break;
            }
            Log.i(TAG, "height: "+lp.height+ " type: "+holder.data.type);
            // Applied once after the switch, so cases that only changed lp, such as CHAR, also
            // take effect.
            holder.itemView.setLayoutParams(lp);
        }

        // The tag is how onClick and onLongClick find the key behind a view.
        holder.itemView.setTag(holder.data);
        // A new listener on each bind captures this holder, so the focus broadcast carries the key
        // bound now, not one from before recycling. It recolors the cell and, on gaining focus,
        // sends key_focus with the key's id and the key itself.
        holder.itemView.setOnFocusChangeListener((view, focus) -> {
            onFocusChange(view, focus);
            if(focus) {
                GlobalVars().action("key_focus", holder.data.getId(), holder.data);
            }
        });
        // The adapter itself handles clicks and long clicks for every cell.
        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnLongClickListener(this);
    }

    @Override
    public KeyViewHolder onCreateViewHolder(ViewGroup parentView, int viewType) {
        // Inflated without attaching, because RecyclerView adds the view itself.
        View view = LayoutInflater.from(parentView.getContext())
                .inflate(R.layout.holder_key, parentView, false);
        KeyViewHolder viewHolder = new KeyViewHolder(view);
        return viewHolder;
    }

    @Override
    public int getItemCount()
    {
        // Reads the array length directly, unlike getItemId and getPosition, which check for a
        // missing array.
        return mDataSet.length;
    }

    public KeyView get(int position) {
        // Returns null for negative or too-large positions instead of throwing, so passing -1 from
        // getPosition yields null.
        return (position < 0 ? null : (position < mDataSet.length ? mDataSet[position] : null ));
    }

}
