/*
 * Binds a list of MangaItem to rows, plus one trailing loading row while showLoading and hasMore
 * are both true. The list is held, not copied, so the owning screen adds items to it directly.
 * Each bind clears the cover and tags the ImageView with the cover address, then submits a
 * download to AppManager.taskExecutor. The bitmap is posted back to the UI thread and applied only
 * if the view still carries that tag, so a recycled row never shows another item's cover.
 * Downloads are kept in coverLoads so cancelCoverLoads can interrupt them when the screen goes.
 */
package common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.quavilia.AppManager;
import com.quavilia.vi.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * A row per manga, and a loading row at the end while more rows may come. Covers load on
 * AppManager.taskExecutor; tapping a row shows its summary in a tooltip.
 */
public class MangaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ROW = 0;
    private static final int TYPE_LOADING = 1;

    /**
     * The loading row shows only while both flags are true; reset turns both back on.
     */
    public boolean showLoading = true;
    public boolean hasMore = true;

    private final Activity activity;
    private final List<MangaItem> items;
    private final int rowLayout;
    private final ToolTipRelativeLayout toolTipLayout;
    /**
     * Finished loads are dropped on every bind, so this holds only loads that may still be
     * running.
     */
    private final List<Future<?>> coverLoads = new ArrayList<>();

    /**
     * rowLayout is the layout of a row, -1 for the default one.
     */
    public MangaAdapter(Activity activity, List<MangaItem> items, int rowLayout, ToolTipRelativeLayout toolTipLayout) {
        this.activity = activity;
        this.items = items;
        // -1 selects the default row layout.
        this.rowLayout = rowLayout == -1 ? R.layout.item_manga : rowLayout;
        this.toolTipLayout = toolTipLayout;
    }

    /**
     * Turns the loading row back on before a new load.
     */
    public void reset() {
        showLoading = true;
        hasMore = true;
    }

    /**
     * Stops the cover loads that have not finished.
     */
    public void cancelCoverLoads() {
        for (Future<?> load : coverLoads)
            load.cancel(true);
        coverLoads.clear();
    }

    @Override
    public int getItemCount() {
        // With 12 items and both flags true this gives 13. Once hasMore is false it gives 12.
        return items.size() + (showLoading && hasMore ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position past the last item is the loading row.
        return position < items.size() ? TYPE_ROW : TYPE_LOADING;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_ROW ? rowLayout : R.layout.item_loading;
        // ViewHolder is abstract, so an empty anonymous subclass is enough.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The loading row has nothing to bind.
        if (getItemViewType(position) != TYPE_ROW)
            return;
        MangaItem item = items.get(position);
        View row = holder.itemView;
        ((TextView) row.findViewById(R.id.title)).setText(item.favorite ? "★ " + item.title : item.title);
        setText(row.findViewById(R.id.summary), item.summary);
        StringBuilder info = new StringBuilder();
        // Fields appear in this fixed order, and null or empty ones are skipped. For example, an
        // updateInfo "A" and views "B" give "A · B".
        for (String field : new String[]{item.updateInfo, item.views, item.author, item.status, item.genre,
                item.power, item.rating, item.lastChapter, item.updateTime})
            if (field != null && !field.isEmpty())
                info.append(info.length() == 0 ? "" : " · ").append(field);
        setText(row.findViewById(R.id.info), info.toString());
        row.setOnClickListener(v -> {
            // A row without a summary, or an adapter built with no tooltip layout, does nothing on
            // tap.
            if (toolTipLayout != null && item.summary != null && !item.summary.isEmpty())
                toolTipLayout.showToolTipForView(new ToolTip().withText(item.summary), v);
        });

        ImageView cover = row.findViewById(R.id.cover);
        // The holder may be recycled, so the previous item's cover must be cleared first.
        cover.setImageDrawable(null);
        // The tag is set even when there is no cover. A download still running for the row's
        // former item then finds a different tag and drops its bitmap.
        cover.setTag(item.cover);
        if (item.cover == null || item.cover.isEmpty())
            return;
        coverLoads.removeIf(Future::isDone);
        coverLoads.add(AppManager.taskExecutor.submit(() -> {
            // This runs on a pool thread. Any failure, including a bad address or interruption by
            // cancelCoverLoads, is printed and the row keeps no cover.
            try (InputStream in = new URL(item.cover).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                activity.runOnUiThread(() -> {
                    // The row may have been rebound to another item while the download ran; this
                    // check keeps the wrong image off it.
                    if (item.cover.equals(cover.getTag()))
                        cover.setImageBitmap(bitmap);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        // A null or empty text hides the view entirely, so it takes up no space.
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
