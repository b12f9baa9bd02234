/*
 * Shows the notifications kept by the app lock's notification handling as a list, where the user
 * can open one, delete one from a popup, or clear them all. Unless the start intent carries a
 * "direct" extra, onCreate first calls AppLockService.startLock with this package and activity
 * name. The nested adapter reads the stored items on a background thread and posts them to the
 * main thread. Until then, and whenever the list is empty, it shows a single placeholder row.
 * Reloads come from a local broadcast, onResume and onNewIntent. Each change to the list also
 * refreshes the options menu, so the clean action shows only while items exist.
 */
package com.dorritix.applocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dorritix.applocker.deviceutils.PermissionHelper;
import com.dorritix.applocker.notification.NotifDbUtil;
import com.dorritix.applocker.notification.NotificationHandler;
import com.dorritix.applocker.notification.NotificationItem;
import com.dorritix.applocker.notification.Utils;
import com.dorritix.applocker.service.AppLockService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NotificationsPendingActivity extends BaseActivity {
    private RecyclerView mRecyclerView;
    private NotificationAdapter mAdapter;

    /**
     * Reloads the list when a new-notification broadcast arrives; reload returns early while a
     * load is running, so a burst of broadcasts starts at most one load at a time.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAdapter != null) mAdapter.reload();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_intruder, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // getCount counts stored items only, not the placeholder row that getItemCount adds, so
        // the clean action stays hidden while loading and when nothing is stored.
        int count = mAdapter.getCount();
        MenuItem menuItem = menu.findItem(R.id.action_clean);
        if (menuItem != null) {
            menuItem.setVisible(count > 0);
            return true;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            ActivityCompat.finishAfterTransition(this);
            return true;
        }
        if (id == R.id.action_clean) {
            new AlertDialog.Builder(this, R.style.AppTheme)
                    .setMessage(R.string.delete_notification)
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mAdapter.clearAll();
                        }
                    }).setNegativeButton(R.string.btn_no, null).create().show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Intents carrying the "direct" extra skip the startLock call, which runs before
        // super.onCreate with the package name and this activity's full class name.
        if (!getIntent().hasExtra("direct")) {
            AppLockService.startLock(getApplicationContext(), getPackageName(),
                    getPackageName() + ".NotificationsPendingActivity");
        }
        super.onCreate(savedInstanceState);
        initStatusBar();
        setContentView(R.layout.activity_notifications);
        initToolbar();
        // Called before the adapter is built; the adapter's delete and clear paths later go
        // through NotificationHandler.getInstance().
        NotificationHandler.initNotificationHandler(this);
        tvTitle.setText("Protected Notifications");

        mRecyclerView = findViewById(R.id.recycler_notifications);
        mAdapter = new NotificationAdapter(this);
        // getColumnSize gives 1, so the grid acts as a one-column list. The span lookup gives each
        // notification one span and the placeholder the full row; with 2 columns, notifications
        // would pair up while the empty row spans both.
        final int sizes = getColumnSize(this, getResources().getConfiguration().orientation);
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(this, sizes);
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mAdapter.getItemViewType(position) == NotificationAdapter.TYPE_VIEW_NOTIFICATION
                        ? 1 : sizes;
            }
        });
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction("inc.applock.action_new_notification");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // Nothing is kept without notification access: open its settings with the guide.
        if (!Utils.isNotificationEnabled(this)) {
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            PermissionHelper.startNotification(this);
        }
    }

    /**
     * Returns 1 for every context and orientation.
     */
    private static int getColumnSize(Context context, int orientation) {
        return 1;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to the running activity refreshes the list, because the stored
        // notifications may have changed since the last load.
        if (mAdapter != null) mAdapter.reload();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume after onCreate does nothing here: the constructor's load left
        // isLoading true, so reload returns early.
        if (mAdapter != null) mAdapter.reload();
    }

    @Override
    protected void onDestroy() {
        // Any failure while unregistering is ignored, so super.onDestroy always runs.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    public static class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public static final int TYPE_VIEW_EMPTY = 1;
        public static final int TYPE_VIEW_NOTIFICATION = 2;
        /**
         * Changed only from main-thread code: the load result is added inside runOnUiThread, and
         * removals happen in click handlers and clearAll.
         */
        private final List<NotificationItem> notifications = new ArrayList<>();
        private NotificationsPendingActivity activity;
        private LayoutInflater mInflater;
        private PackageManager mPackageManager;
        /**
         * Starts true because the constructor calls load at once. It blocks overlapping reloads
         * and makes every position show the placeholder.
         */
        private boolean isLoading = true;
        private ExecutorService mExecutorService;

        public NotificationAdapter(NotificationsPendingActivity activity) {
            this.activity = activity;
            mInflater = activity.getLayoutInflater();
            mPackageManager = activity.getPackageManager();
            load();
        }

        /**
         * The list is cleared and notified before loading, so the placeholder row with its spinner
         * shows while the new data is read.
         */
        public void reload() {
            if (isLoading) return;
            isLoading = true;
            notifications.clear();
            notifyDataSetChanged();
            load();
        }

        private void load() {
            // Each load gets its own single-thread executor. shutdown after submit still lets the
            // queued task finish but accepts no further work.
            mExecutorService = Executors.newSingleThreadExecutor();
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<NotificationItem> items = NotifDbUtil.getAllNotificationInGroup();
                    // If the activity is finishing, the result is dropped and nothing touches the
                    // views.
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Filled on the main thread, which the list reads from.
                                notifications.addAll(items);
                                isLoading = false;
                                notifyDataSetChanged();
                                // The clean action's visibility depends on getCount, so the menu
                                // is rebuilt once the count is known.
                                ActivityCompat.invalidateOptionsMenu(activity);
                            }
                        });
                    }
                }
            });
            mExecutorService.shutdown();
        }

        @Override
        public int getItemViewType(int position) {
            // Example: while loading, or after loading zero items, the view type is EMPTY, and
            // getItemCount returns 1, so a single placeholder fills the list.
            if (isLoading || getCount() == 0) return TYPE_VIEW_EMPTY;
            return TYPE_VIEW_NOTIFICATION;
        }

        public int getCount() {
            return notifications.size();
        }

        @Override
        public int getItemCount() {
            int count = getCount();
            // Example: 0 stored items gives 1 row (the placeholder); 4 items gives 4 rows.
            return count <= 0 ? 1 : count;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            if (viewHolder instanceof NotificationHolder) {
                // This branch runs only for the NOTIFICATION type, that is, when not loading and
                // the list is non-empty, so the position maps straight to a list index.
                final NotificationItem notification = notifications.get(position);
                final NotificationHolder vHolder = (NotificationHolder) viewHolder;
                vHolder.tvAppName.setText(notification.title);
                vHolder.tvContent.setText(notification.content);
                vHolder.tvTime.setText(notification.getTime());

                // Items with an icon file load it through Glide from getUri. Items without one use
                // the source app's installed icon.
                if (notification.getIconFile(activity) != null) {
                    Glide.with(activity)
                            .load(notification.getUri(activity))
                            .asBitmap()
                            .listener(new RequestListener<Uri, Bitmap>() {
                                @Override
                                public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {
                                    try {
                                        Drawable icon = mPackageManager.getApplicationIcon(notification.packageName);
                                        vHolder.imageApp.setImageDrawable(icon);
                                    } catch (PackageManager.NameNotFoundException e2) {
                                        e2.printStackTrace();
                                    }
                                    // Returning true marks the failure as handled, so Glide does
                                    // not apply its own failure handling to the view after the
                                    // fallback app icon is set.
                                    return true;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    // Returning false lets Glide place the decoded bitmap into
                                    // imageApp as usual.
                                    return false;
                                }
                            }).into(vHolder.imageApp);
                } else {
                    // If the package is no longer installed, the exception is only logged and the
                    // icon view is left unchanged.
                    try {
                        Drawable icon = mPackageManager.getApplicationIcon(notification.packageName);
                        vHolder.imageApp.setImageDrawable(icon);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                vHolder.imMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The adapter position is read at click time rather than captured at bind
                        // time, because earlier removals shift rows.
                        showOverFlowPopup(view, vHolder.getAdapterPosition());
                    }
                });

                vHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // If handleNotification or the removal throws, the exception is
                            // swallowed and the list stays as it was.
                            Utils.handleNotification(activity, notification);
                            int current = vHolder.getAdapterPosition();
                            notifications.remove(current);
                            // The last row gives way to the empty row, so the count stays 1.
                            if (!notifications.isEmpty()) notifyItemRemoved(current);
                            // Example: with 3 items, opening index 1 removes it, notifies removal
                            // at 1, then rebinds the row that moved into slot 1. With one item,
                            // index 0 is only rebound, and it now renders as the placeholder.
                            notifyItemChanged(current);
                        } catch (Exception e) {}
                    }
                });
            } else if (viewHolder instanceof EmptyHolder) {
                // The same holder serves both states: a spinner while loading, otherwise the "no
                // notification" text.
                if (isLoading) {
                    ((EmptyHolder) viewHolder).progress.setVisibility(View.VISIBLE);
                    ((EmptyHolder) viewHolder).tvEmpty.setVisibility(View.INVISIBLE);
                } else {
                    ((EmptyHolder) viewHolder).progress.setVisibility(View.GONE);
                    ((EmptyHolder) viewHolder).tvEmpty.setVisibility(View.VISIBLE);
                    ((EmptyHolder) viewHolder).tvEmpty.setText(R.string.no_notification);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Only the two declared types occur, so anything other than EMPTY gets the
            // notification row layout.
            if (viewType == TYPE_VIEW_EMPTY) {
                return new EmptyHolder(mInflater.inflate(R.layout.adapter_item_empty, viewGroup, false));
            }
            return new NotificationHolder(mInflater.inflate(R.layout.adapter_notification_item, viewGroup, false));
        }

        private void showOverFlowPopup(View anchor, final int position) {
            // The position passed in is the one current when the popup opens; it is used unchanged
            // when the menu item is clicked.
            PopupMenu popup = new PopupMenu(activity, anchor, Gravity.BOTTOM);
            popup.getMenu().clear();
            // The only entry has group, id and order all set to 1, which is what the getOrder
            // check below matches.
            popup.getMenu().add(1, 1, 1, R.string.menu_delete);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (menuItem.getOrder() == 1) {
                        try {
                            NotificationItem notification = notifications.get(position);
                            // The item is deleted from the store before it is removed from the
                            // list. If the delete throws, the in-memory list keeps the item.
                            NotificationHandler.getInstance().deleteNotification(notification);
                            notifications.remove(position);
                            if (!notifications.isEmpty()) notifyItemRemoved(position);
                            notifyItemChanged(position);
                            // Rebuilds the menu so the clean action hides once the last item is
                            // removed.
                            ActivityCompat.invalidateOptionsMenu(activity);
                        } catch (Exception e) {}
                    }
                    return true;
                }
            });
            popup.show();
        }

        /**
         * Reached only from the clean action, which is visible only when items have loaded. So
         * isLoading is false here, and after notifyDataSetChanged the single remaining row shows
         * the "no notification" text.
         */
        public void clearAll() {
            NotificationHandler.getInstance().clearAll();
            notifications.clear();
            notifyDataSetChanged();
            ActivityCompat.invalidateOptionsMenu(activity);
        }

        /**
         * Looks up the row's views once, so binding only sets their content and listeners.
         */
        static class NotificationHolder extends RecyclerView.ViewHolder {
            final ImageView imageApp;
            private final TextView tvAppName;
            private final TextView tvContent;
            private final TextView tvTime;
            private final ImageView imMore;

            public NotificationHolder(View itemView) {
                super(itemView);
                imageApp = itemView.findViewById(R.id.im_icon);
                tvAppName = itemView.findViewById(R.id.nf_title);
                tvContent = itemView.findViewById(R.id.nf_content);
                tvTime = itemView.findViewById(R.id.nf_time);
                imMore = itemView.findViewById(R.id.popup_menu_more);
            }
        }

        /**
         * Used for both the loading spinner and the empty message; onBindViewHolder picks which
         * one is visible.
         */
        private static class EmptyHolder extends RecyclerView.ViewHolder {
            private final TextView tvEmpty;
            private final View progress;

            public EmptyHolder(View itemView) {
                super(itemView);
                tvEmpty = itemView.findViewById(R.id.tv_empty);
                progress = itemView.findViewById(R.id.progressbar);
            }
        }
    }
}
