/*
 * Shows the stored break-in records from IntruderDB in a grid and lets the user view, delete or
 * clear them, and toggle the auto-record setting. SnooperAdapter loads the records on a background
 * executor, then fills its list on the UI thread and refreshes the options menu, so the Clean item
 * appears only once records exist. A separate AsyncTask fills a shared, concurrent icon cache and
 * rebinds the grid as each icon arrives. The switch needs camera permission: without it the switch
 * falls back to off and a request is made, and a granted result turns it on again.
 */
package com.dorritix.applocker;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dorritix.applocker.intruder.IntruderDB;
import com.dorritix.applocker.intruder.IntruderItem;
import com.dorritix.applocker.service.applock.AppLockLayout;
import com.dorritix.applocker.utils.AppSettings;
import com.dorritix.applocker.utils.PermissionUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IntruderSelfieActivity extends BaseActivity {

    private RecyclerView mRecyclerView;
    private SnooperAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStatusBar();
        setContentView(R.layout.activity_intruders);
        initToolbar();

        // The column count depends only on the screen size class, so rotating the device keeps the
        // same count.
        mRecyclerView = findViewById(R.id.recyclerBreakIn);
        mAdapter = new SnooperAdapter(this);
        int columns = getColumnSize(this, getResources().getConfiguration().orientation);
        final GridLayoutManager layoutManager = new GridLayoutManager(this, columns);
        // The placeholder row (loading or no records) spans every column so it fills the full
        // width; each record takes one cell.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (mAdapter.getItemViewType(position)) {
                    case SnooperAdapter.TYPE_VIEW_EMPTY:
                        return columns;
                    default:
                        return 1;
                }
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);

        // Binds breach intruder
        final SwitchCompat switchCompat = findViewById(R.id.switch_bia);
        // The listener is removed before the initial setChecked so that restoring the state does
        // not write the setting back.
        switchCompat.setOnCheckedChangeListener(null);
        // The switch shows on only when the setting is on and camera permission is currently held,
        // so a revoked permission displays as off.
        switchCompat.setChecked(AppSettings.get().getAutoRecordPic() && PermissionUtils.hasCameraPermission(this));
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!PermissionUtils.hasCameraPermission(IntruderSelfieActivity.this)) {
                        // Unchecking here fires this same listener again with false, which saves
                        // the setting as off before the permission request goes out.
                        buttonView.setChecked(false);
                        PermissionUtils.requestCamera(IntruderSelfieActivity.this);
                        return;

                    }
                }
                AppSettings.get().saveAutoRecordPic(isChecked);
            }
        });
        findViewById(R.id.brek).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCompat.toggle();
            }
        });
        // Runs on every creation of this screen, after the views and listeners are bound.
        AppSettings.get().clearSnoopers();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a result the helper reports as successful and that belongs to the camera request
        // turns the switch on; setChecked fires the listener, which now passes the permission
        // check and saves true.
        if (PermissionUtils.onRequestPermissionsResult(this, requestCode) && requestCode == PermissionUtils.CAMERA_PERMISSION_REQUEST) {
            // Binds breach intruder
            ((SwitchCompat) findViewById(R.id.switch_bia)).setChecked(true);
        }
    }


    @Override protected void initToolbar() {
        super.initToolbar();
        tvTitle.setText(R.string.intruder);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The delete item is shown only when the adapter holds records; the adapter invalidates
        // the menu after loading, clearing and deleting so this is re-run.
        MenuItem deleteItem = menu.findItem(R.id.action_clean);
        if (deleteItem == null) return super.onPrepareOptionsMenu(menu);
        deleteItem.setVisible(mAdapter.getCount() > 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_clean) {
            mAdapter.clearAll();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_intruder, menu);
        return true;
    }

    /**
     * Pattern gives weekday abbreviation, comma with no space, two-digit day, month abbreviation,
     * four-digit year, then 12-hour time and AM/PM marker; English locale keeps the names fixed
     * whatever the device language, and the device's default time zone applies.
     */
    public static String getDateByTime(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE,dd MMM yyyy hh:mm a", Locale.ENGLISH);
        return sdf.format(time);
    }

    /**
     * Same 12-hour time with AM/PM marker but no date, and with a leading space kept as part of
     * the result.
     */
    public static String getTimeByMillis(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat(" hh:mm a", Locale.ENGLISH);
        return sdf.format(millis);
    }

    /**
     * Owns the list of records shown in the grid, a cache of app icons and the database helper;
     * view type and item count are derived from the list and the loading flag.
     */
    private static class SnooperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public static final int TYPE_VIEW_EMPTY = 1;
        public static final int TYPE_VIEW_SNOOPER = 2;
        private final List<IntruderItem> items;
        /**
         * Concurrent because LoadIconsTask writes to it off the UI thread while binding reads it
         * on the UI thread; keys are each record's toString value.
         */
        private final ConcurrentHashMap<String, Drawable> mIcons;

        private IntruderSelfieActivity activity;
        private LayoutInflater mInflater;
        private IntruderDB helper;
        private PackageManager mPackageManager;
        private ExecutorService mExecutorService;

        /**
         * True from construction until the first load's UI callback, so the placeholder shows a
         * progress bar rather than the no-records text.
         */
        private boolean isLoading = true;

        public SnooperAdapter(IntruderSelfieActivity activity) {
            mIcons = new ConcurrentHashMap<>();
            items = new ArrayList<>();
            this.activity = activity;
            mInflater = activity.getLayoutInflater();
            helper = new IntruderDB(activity);
            mPackageManager = activity.getPackageManager();
            load();
        }

        /**
         * The list is cleared on the caller's thread. The records are read on a new single-thread
         * executor, which ends after this load, and refilled by the UI-thread callback, so the
         * placeholder shows until it runs.
         */
        void load() {
            items.clear();
            mExecutorService = Executors.newSingleThreadExecutor();
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    // The database read runs on the executor thread, off the UI thread.
                    final List<IntruderItem> snoopers = helper.getAllSnoopers();
                    // The icon task and the UI refresh are skipped once the activity is gone.
                    if (activity == null || activity.isFinishing()) return;
                    // Icons are fetched on their own task in parallel with the list refresh below,
                    // so rows first appear with the launcher icon and are rebound as icons arrive.
                    new LoadIconsTask().execute(snoopers.toArray(new IntruderItem[]{}));
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list is changed only on the UI thread, the same thread that
                            // binds and counts it.
                            items.addAll(snoopers);
                            isLoading = false;
                            notifyDataSetChanged();
                            activity.supportInvalidateOptionsMenu();
                        }
                    });
                }
            });
            // Shutdown lets the already-submitted read finish; it only stops new tasks from being
            // accepted.
            mExecutorService.shutdown();
        }

        @Override
        public int getItemViewType(int position) {
            // One rule covers both loading and empty: for example, while loading, or after a load
            // that found no records, position 0 gets the placeholder type.
            return isLoading || getCount() == 0 ? TYPE_VIEW_EMPTY : TYPE_VIEW_SNOOPER;
        }

        public int getCount() {
            return items.size();
        }

        @Override
        public int getItemCount() {
            int count = getCount();
            // Never returns zero, so one placeholder row always exists; 0 records gives 1, 3
            // records give 3.
            return count <= 0 ? 1 : count;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof SnooperHolder) {

                final IntruderItem item = items.get(position);
                final SnooperHolder snooperHolder = (SnooperHolder) holder;

                // Uses the same key LoadIconsTask stores under; until that icon is cached the
                // launcher icon is shown.
                Drawable icon = mIcons.get(item.toString());
                if (icon == null) {
                    snooperHolder.imageApp.setImageResource(R.mipmap.ic_launcher);
                } else {
                    snooperHolder.imageApp.setImageDrawable(icon);
                }

                // Glide loads the saved picture file into the thumbnail.
                Glide.with(activity)
                        .load(new File(item.getPicPath()))
                        .into(snooperHolder.thumbIcon);

                // Retrieve application name
                final String appName = AppLockLayout.getAppName(activity, item.getPackageName());
                snooperHolder.tvAppName.setText(appName);
                snooperHolder.tvTime.setText(getDateByTime(item.getTime()));

                // Both click listeners read the holder's position at click time rather than the
                // bound position, which goes stale after a row above is removed.
                snooperHolder.mOverflow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                            showOverFlowPopup(v, holder.getAdapterPosition());
                    }
                });

                snooperHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A row that is being removed has no position.
                        if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                            show(holder.getAdapterPosition());
                    }
                });

            } else if (holder instanceof EmptyHolder) {
                // While loading, the text is INVISIBLE rather than GONE so it keeps its space;
                // after loading, the progress bar is removed and the no-records message shown.
                if (isLoading) {
                    EmptyHolder emptyHolder = (EmptyHolder) holder;
                    emptyHolder.progress.setVisibility(View.VISIBLE);
                    emptyHolder.tvEmpty.setVisibility(View.INVISIBLE);
                } else {
                    EmptyHolder emptyHolder = (EmptyHolder) holder;
                    emptyHolder.progress.setVisibility(View.GONE);
                    emptyHolder.tvEmpty.setVisibility(View.VISIBLE);
                    emptyHolder.tvEmpty.setText(R.string.no_intruders);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Types other than the placeholder type create a record row.
            if (viewType == TYPE_VIEW_EMPTY) {
                return new EmptyHolder(mInflater.inflate(R.layout.adapter_item_empty, parent, false));
            }
            return new SnooperHolder(mInflater.inflate(R.layout.adapter_item_intruder, parent, false));
        }

        public void clearAll() {
            // The list is emptied only when the database reports the delete succeeded, keeping the
            // grid in step with storage.
            if (helper.deleteSnoopers()) {
                items.clear();
                notifyDataSetChanged();
                activity.supportInvalidateOptionsMenu();
            }
        }

        public void showOverFlowPopup(View view, final int pos) {
            PopupMenu popupMenu = new PopupMenu(activity, view, Gravity.BOTTOM);
            popupMenu.getMenu().clear();
            // A single Delete entry with group, id and order all set to 1; the click handler below
            // matches on that order.
            popupMenu.getMenu().add(1, 1, 1, "Delete");
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getOrder() == 1) {
                        // The bounds check guards a position captured before the list shrank, for
                        // example after Clean removed everything while the popup was open.
                        if (pos < items.size()) {
                            IntruderItem snooper = items.get(pos);
                            // The row is removed from the list and animated out only when the
                            // database delete succeeds; on failure the popup closes and nothing
                            // changes.
                            if (helper.deleteSnooper(snooper)) {
                                items.remove(pos);
                                notifyItemRemoved(pos);
                                ActivityCompat.invalidateOptionsMenu(activity);
                            }
                        }
                    }
                    return true;
                }
            });
            popupMenu.show();
        }

        private void show(int position) {
            final IntruderItem snooper = items.get(position);
            // The dialog receives the record itself, not the position, so a later list change does
            // not affect what it shows.
            ViewDialog dialog = ViewDialog.getInstance(snooper);
            dialog.show(activity.getSupportFragmentManager(), "view_intruder");
        }

        /**
         * Runs on AsyncTask's background thread; onProgressUpdate runs on the UI thread, where the
         * grid is rebound.
         */
        private class LoadIconsTask extends AsyncTask<IntruderItem, Void, Void> {

            @Override
            protected Void doInBackground(IntruderItem... params) {
                for (IntruderItem snooper : params) {
                    try {
                        String key = snooper.toString();
                        // Records that share a key reuse the first icon found, so each key is
                        // looked up only once per task.
                        if (mIcons.containsKey(key)) continue;
                        // The component's class name is built as package plus '.' plus the
                        // record's activity value.
                        ComponentName componentName = new ComponentName(snooper.getPackageName()
                                , snooper.getPackageName() + '.' + snooper.getActivity());
                        Drawable drawable = mPackageManager.getActivityIcon(componentName);
                        // Falls back to the app's own icon when no activity icon comes back.
                        if (drawable == null) drawable = mPackageManager.getApplicationIcon(snooper.getPackageName());
                        mIcons.put(key, drawable);
                        // Each cached icon triggers one full rebind, so N icons cause N
                        // notifyDataSetChanged calls.
                        publishProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // In case of the activity is not detected as component.
                        try {
                            // Second attempt after getActivityIcon threw; if this also fails no
                            // entry is cached and the row keeps the launcher icon.
                            Drawable drawable = mPackageManager.getApplicationIcon(snooper.getPackageName());
                            mIcons.put(snooper.toString(), drawable);
                            publishProgress();
                        } catch (Exception ignored) {}
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                notifyDataSetChanged();
            }
        }

        public static class ViewDialog extends DialogFragment {

            IntruderItem snooper;

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Reads the record back from the arguments, so a dialog recreated by the fragment
                // manager still has it.
                snooper = (IntruderItem) getArguments().getSerializable("snooper");
            }

            /**
             * The record is kept in a field and in the fragment arguments, from which a recreated
             * dialog reads it back.
             */
            static ViewDialog getInstance(IntruderItem snooper) {
                ViewDialog dialog = new ViewDialog();
                dialog.snooper = snooper;
                Bundle args = new Bundle();
                args.putSerializable("snooper", snooper);
                dialog.setArguments(args);
                return dialog;
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                return inflater.inflate(R.layout.dialog_fullview_intruder, container, false);
            }

            @Override
            public void onViewCreated(View view, Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);
                // A record whose package is this app shows this app's launcher icon; any other
                // package is looked up through AppLockLayout.
                if (snooper.getPackageName().equals(getActivity().getPackageName())) {
                    ((ImageView) view.findViewById(R.id.image_app)).setImageResource(R.mipmap.ic_launcher);
                } else {
                    Drawable icon = AppLockLayout.getDrawable(getActivity(), snooper.getPackageName(), snooper.getActivity());
                    ((ImageView) view.findViewById(R.id.image_app)).setImageDrawable(icon);
                }

                // Pass type 1 is labelled password; every other value is labelled pattern.
                String passType = getActivity().getString(snooper.getPassType() == 1 ?
                        R.string.lock_password : R.string.lock_pattern);
                // The title string is formatted with the app name, the time without date, and the
                // pass-type label, in that order.
                String title = getActivity().getString(R.string.title_intruder_detail, AppLockLayout
                        .getAppName(getActivity(), snooper.getPackageName()), getTimeByMillis(snooper.getTime())
                , passType);
                ((TextView) view.findViewById(R.id.title)).setText(title);

                ImageView imageView = view.findViewById(R.id.photo_view);
                Glide.with(getActivity()).load(new File(snooper.getPicPath())).into(imageView);

                view.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
        }

        static class SnooperHolder extends RecyclerView.ViewHolder {

            final ImageView imageApp;
            final ImageView thumbIcon;
            private final TextView tvAppName, tvTime;
            private final ImageView mOverflow;

            public SnooperHolder(View itemView) {
                super(itemView);
                imageApp = itemView.findViewById(R.id.image_app);
                mOverflow = itemView.findViewById(R.id.popup_menu_more);
                // SRC_ATOP keeps the icon's shape and alpha but paints it white.
                mOverflow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                thumbIcon = itemView.findViewById(R.id.image_thumb);
                tvAppName = itemView.findViewById(R.id.app_name);
                tvTime = itemView.findViewById(R.id.time);
            }
        }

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

    private static int getColumnSize(Context context, int orientation) {
        int screenSize = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        // The masked value is the size class; small and normal give 1 column, large and xlarge
        // give 2, and an undefined size gives 1.
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 2 : 1;
    }

}
