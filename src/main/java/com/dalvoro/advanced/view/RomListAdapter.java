/*
 * Shows a list of GameInfo rows in a RecyclerView, where a null entry in the list stands for a
 * loading row. setItems replaces the list and appendItems adds a page. loadMore appends the null
 * entry and calls LoadMoreListener; removeLoadingItem drops the last entry and setHasMore lets
 * loadMore run again. Each bound row checks for a zip file under the install directory's roms
 * folder to choose between play and download, and reports clicks through RomActionListener.
 */
package com.dalvoro.advanced.view;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalvoro.advanced.App;
import com.dalvoro.advanced.gba.emulator.R;
import com.dalvoro.advanced.model.GameInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RomListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType: 1 for a game row, 0 for the null loading row.
     */
    private final int viewTypeRom = 1;
    private final int viewTypeProgress = 0;
    private ArrayList<GameInfo> items;
    private LoadMoreListener loadMoreListener;
    private RomActionListener actionListener;
    /**
     * Guards loadMore; loadMore clears it when a load starts, and only setHasMore sets it again.
     */
    private boolean hasMore = true;
    private Context context;

    public RomListAdapter(Context ctx) {
        this.context = ctx;
        items = new ArrayList<GameInfo>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == viewTypeRom) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_rom,
                            viewGroup, false);
            return new RomViewHolder(v);
        } else {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_progress,
                            viewGroup, false);
            return new ProgressViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Progress rows need no binding, so only game rows are filled.
        if (viewHolder instanceof RomViewHolder) {
            final GameInfo item = items.get(position);
            RomViewHolder rHolder = (RomViewHolder) viewHolder;
            rHolder.bind(item, position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setLoadMoreListener(LoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setActionListener(RomActionListener listener) {
        actionListener = listener;
    }

    public void setItems(List<GameInfo> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Notifies only the new range; for example, 10 existing and 5 appended items report an insert
     * starting at 10 with count 5.
     */
    public void appendItems(List<GameInfo> items) {
        int start = this.items.size();
        this.items.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    public void setHasMore(boolean value) {
        this.hasMore = value;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry, which loadMore adds, maps to the progress row.
        return items.get(position) != null ? viewTypeRom : viewTypeProgress;
    }

    /**
     * Does nothing without a listener, or while a load is in flight because hasMore was set to
     * false.
     */
    public void loadMore() {
        if (hasMore && this.items != null && this.loadMoreListener != null) {
            this.hasMore = false;
            // new Handler() binds to the calling thread's Looper, so the null row is added and the
            // listener is called in a later message instead of inside the caller.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // a null entry is shown as the loading row
                    items.add(null);
                    // The loading row is always appended last, so its position is size minus one.
                    notifyItemInserted(items.size() - 1);
                    loadMoreListener.onLoadMore();
                }
            });
        }
    }

    /**
     * Removes whatever entry is last and relies on the loading row being at the end; with 5
     * entries the loading row is index 4, and after removal the size is 4, which is the position
     * notified.
     */
    public void removeLoadingItem() {
        if (this.items != null && this.items.size() > 0) {
            this.items.remove(this.items.size() - 1);
            notifyItemRemoved(this.items.size());
        }
    }

    public interface RomActionListener {
        /**
         * i receives the adapter position captured when the row was bound.
         */
        void onDownloadRequested(int i, String name, String downUrl, String fName, String icon);

        void onPlayRequested(String path);
    }

    public interface LoadMoreListener {
        void onLoadMore();
    }

    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class RomViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbImage;
        ProgressBar progressBar;
        Button downloadButton;
        TextView titleText;
        TextView sizeText;
        TextView statusText;
        RatingBar ratingBar;
        CardView cardView;

        public RomViewHolder(View itemView) {
            super(itemView);

            titleText = (TextView) itemView.findViewById(R.id.tittleText);
            sizeText = (TextView) itemView.findViewById(R.id.sizeText);
            statusText = (TextView) itemView.findViewById(R.id.statusText);
            thumbImage = (ImageView) itemView.findViewById(R.id.imageThumb);
            ratingBar = (RatingBar) itemView.findViewById(R.id.ratingBar);
            // The progress bar id comes from a library's R class rather than the app's own R.
            progressBar = (ProgressBar) itemView.findViewById(com.facebook.ads.R.id.progressBar);
            downloadButton = (Button) itemView.findViewById(R.id.btnDownload);
            cardView = (CardView) itemView.findViewById(R.id.itemgame);
        }

        void bind(final GameInfo game, final int position) {
            titleText.setText(game.getName());
            Glide.with(context).load(game.getIcon()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.progress_animation).into(thumbImage);
            // The size is multiplied by 1024 before formatting; for example, 2048 becomes
            // 2,097,152.
            sizeText.setText(App.getInstance().formatSize(game.getSize() * 1024L));
            // The long score is widened to the float that the rating takes.
            ratingBar.setRating(game.getScore());
            // Status 0 hides the bar, 1 shows progress with downloaded/total text, and 2 and 3
            // show Completed or Failed; views not touched keep whatever state the recycled holder
            // had.
            switch (game.getStatus()) {
                case 0:
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(game.getProgress());
                    statusText.setText(App.getInstance().formatSize(game.getDownloaded()) + "/" + App.getInstance().formatSize(game.getTotalSize()));
                    break;
                case 2:
                    progressBar.setVisibility(View.VISIBLE);
                    statusText.setText("Completed");
                    break;
                case 3:
                    progressBar.setVisibility(View.VISIBLE);
                    statusText.setText("Failed");
                    break;
                default:
                    break;
            }
            // The path is the install dir + "roms/" + file name + ".zip", so getInstallDir must
            // end with a separator to form a nested path.
            final File file = new File(App.getInstance().getInstallDir() + "roms/" + game.getFileName() + ".zip");
            // A file that exists while the status is 1 is treated as still downloading, so the row
            // keeps its download look.
            if (file.exists() && game.getStatus() != 1) {
                downloadButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.lig_gamemgr_icon_down, 0, 0);
                downloadButton.setText("PLAY");
                progressBar.setVisibility(View.INVISIBLE);
                statusText.setVisibility(View.INVISIBLE);
            } else {
                downloadButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.lig_download_icon_nor, 0, 0);
                downloadButton.setText(App.getInstance().formatSize(game.getSize() * 1024L));
                statusText.setVisibility(View.VISIBLE);
            }
            // The card and the button share one handler, with the file, game and position captured
            // at bind time.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleClick(file, game, position);
                }
            });
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleClick(file, game, position);
                }
            });
        }

        private void handleClick(File file, GameInfo game, int position) {
            // The existence check is repeated at click time and ignores status. Otherwise a
            // download is requested unless the status is 2. actionListener must be set before any
            // click because it is called without a null check.
            if (file.exists()) {
                String path = file.getAbsolutePath();
                Log.d("path", path);
                actionListener.onPlayRequested(path);
            } else {
                if (game.getStatus() != 2) {
                    actionListener.onDownloadRequested(position, game.getName(),
                            game.getDownUrl(), game.getFileName(), game.getIcon());
                }
            }
        }
    }

}
