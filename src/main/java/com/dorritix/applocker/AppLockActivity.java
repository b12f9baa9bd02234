/*
 * Shows the device's launchable apps in a searchable list with one checkbox per row, and saves the
 * checked package names through AppSettings. The AppsAdapter constructor starts a background
 * LoadAppTask that queries launcher activities, loads icons and sorts the rows, then fills the
 * adapter's lists on the main thread and hides the progress view. Text typed in the search action
 * goes to the adapter's Filter, which rebuilds the shown rows from the full list. A checkbox
 * change is saved at once, unless usage access is missing on Android 5.0 or later; then the row
 * stays as it was, the request is remembered, and a permission callback applies it later.
 */
package com.dorritix.applocker;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorritix.applocker.deviceutils.IPermissionCallback;
import com.dorritix.applocker.deviceutils.UsagePermission;
import com.dorritix.applocker.utils.AppSettings;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class AppLockActivity extends BaseActivity {

    /**
     * Set in onCreate and used by the search listener and onDestroy, so both rely on onCreate
     * having run first.
     */
    private AppsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initStatusBar();

        setContentView(R.layout.activity_applock);

        initToolbar();
        tvTitle.setText(R.string.applock);


        RecyclerView rvApps = findViewById(R.id.recycler_apps);
        rvApps.setLayoutManager(new LinearLayoutManager(this,
                RecyclerView.VERTICAL, false));
        // The list stays hidden until setLoading(false) runs after the first load finishes.
        rvApps.setVisibility(View.INVISIBLE);

        // The adapter must be built after setContentView, because its constructor calls
        // setLoading, which looks up the progress and list views by id.
        rvApps.setAdapter(mAdapter = new AppsAdapter(this));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            // Tapping the search item expands its SearchView, and returning true marks the
            // selection as handled.
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
            searchView.setIconified(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps repeated menu creation from adding a second search item.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        if (item != null) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
            // The no-extract flag stops the IME from taking the whole screen in landscape, so the
            // filtered list stays visible while typing.
            searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit to the SearchView's default handling;
                    // filtering already happens on each text change.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each text change re-runs the filter; Filter runs performFiltering on a
                    // worker thread and publishResults on the main thread.
                    mAdapter.getFilter().filter(newText);
                    return true;
                }
            });
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Stops the usage-access watcher, whose callback holds this adapter and activity.
        mAdapter.destroy();
        super.onDestroy();
    }

    public void setLoading(boolean loading) {
        // The list is made INVISIBLE rather than GONE while loading, so it keeps its place in the
        // layout.
        findViewById(R.id.progress).setVisibility(loading ? View.VISIBLE : View.GONE);
        findViewById(R.id.recycler_apps).setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * appsAll holds every loaded row and apps holds the rows now shown; both contain the same
     * AppModel objects, so a selection set through apps is also seen in appsAll.
     */
    public static class AppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

        private final List<AppModel> appsAll;
        private final List<AppModel> apps;
        /**
         * Icons keyed by ComponentName.flattenToString(); written by the background task and read
         * in onBindViewHolder, hence a concurrent map.
         */
        private final ConcurrentHashMap<String, Drawable> mIcons;
        private final PackageManager mPackageManager;
        private LayoutInflater mInflater;
        private AppLockActivity mActivity;
        /**
         * Launcher icon shown for any row whose own icon is not in mIcons.
         */
        private Drawable mDefaultImg;
        /**
         * Package whose toggle is waiting for the usage access permission result, and the state
         * the user asked for.
         */
        private String tempPackage = null;
        private boolean tempChecked;
        /**
         * Created on the first Permit tap and reused for later requests.
         */
        private UsagePermission permissionUtils;

        /**
         * Applies the usage-access result to the package whose toggle was pending (the asked state
         * once granted, unselected otherwise) and saves the list. The refresh is posted with
         * runOnUiThread. Watching stops after any change, pending package or not.
         */
        private IPermissionCallback callback = new IPermissionCallback() {
            @Override
            public void onPermissionChange(boolean hasPermission) {
                if (tempPackage != null) {
                    updateState(tempPackage, hasPermission && tempChecked);
                    saveToPreference();
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
                destroy();
            }
        };

        AppsAdapter(AppLockActivity activity) {

            mIcons = new ConcurrentHashMap<>();
            apps = new ArrayList<>();
            appsAll = new ArrayList<>();

            mActivity = activity;
            mInflater = activity.getLayoutInflater();
            mPackageManager = activity.getPackageManager();
            mDefaultImg = ContextCompat.getDrawable(mActivity, R.mipmap.ic_launcher);
            // Started last, because the task reads mPackageManager and mIcons, which are set
            // above.
            startLoad();
        }

        /**
         * Returns the index in apps of every row with this package and sets each one's selection,
         * since one package can have several launcher rows. Example: a package listed at rows 3
         * and 7 gives [3, 7], and both rows get the new state.
         */
        public List<Integer> getPosition(String pkgName, boolean selected) {
            List<Integer> positions = new ArrayList<>();
            int position = 0;
            for (AppModel model : apps) {
                if (model.code.getPackageName().equals(pkgName)) {
                    positions.add(position);
                    model.setSelected(selected);
                }
                position++;
            }
            return positions;
        }

        /**
         * Starts from the stored set, so packages not in apps (hidden by a search) keep their
         * saved state; each shown row then adds or removes its package, and the last row seen for
         * a package decides. The downloads UI package is stored and removed together with the
         * documents UI package.
         */
        public void saveToPreference() {
            Set<String> temp = new TreeSet<>(AppSettings.get().getAppsList());
            for (AppModel model : apps) {
                if (model.isSelected()) {
                    if (model.code.getPackageName().equals("com.android.providers.downloads.ui")) {
                        temp.add("com.android.documentsui");
                    }
                    temp.add(model.code.getPackageName());
                } else {

                    if (model.code.getPackageName().equals("com.android.providers.downloads.ui")) {
                        temp.remove("com.android.documentsui");
                    }

                    temp.remove(model.code.getPackageName());
                }
            }
            AppSettings.get().saveAppsList(mActivity, temp);
        }

        private void startLoad() {
            mActivity.setLoading(true);
            // Both lists are emptied before the task runs, so the adapter shows no rows until
            // onPostExecute refills them.
            apps.clear();
            appsAll.clear();
            new LoadAppTask().execute();
        }

        /**
         * Check if we need package access.
         *
         * @return boolean   true(need access) false(no need)
         */
        public boolean needPackageAccess() {
            // Below Android 5.0 no usage-access check is made, so toggles are saved straight away.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return false;
            }
            return !UsagePermission.isPermissionPermitted(mActivity);
        }

        /**
         * Same selection update as getPosition, without collecting positions; used by the
         * permission callback.
         */
        public void updateState(String pkgName, boolean selected) {
            for (AppModel model : apps) {
                if (model.code.getPackageName().equals(pkgName)) {
                    model.setSelected(selected);
                }
            }
        }

        /**
         * Permit only starts watching for a usage-access change; Cancel closes the dialog without
         * touching the pending package or the rows.
         */
        private void showPermissionAlert() {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setMessage("From Android 5.0 & above," +
                    "you must permit usage access for Applock so that you can use Protect Apps.");
            builder.setTitle("Permission required");
            builder.setPositiveButton("Permit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (permissionUtils == null) {
                        permissionUtils = new UsagePermission(mActivity, callback);
                    }
                    permissionUtils.startWatching();
                }
            });
            builder.setNegativeButton("Cancel", null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        public void destroy() {
            // Below Android 5.0 the watcher is never needed, so nothing is stopped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }
            if (permissionUtils != null) {
                permissionUtils.stopWatching();
            }
        }

        /**
         * Comparator to sort the list with the selected apps first, then
         * alphabetically by name
         */
        public static final Comparator<AppModel> getAppNameComparator() {
            // Selected rows sort before unselected ones, then by a locale-aware Collator on
            // trimmed labels, then by ComponentName. Example: a selected "Zoo" sorts before an
            // unselected "Apple", and two unselected rows both labelled "Mail" are ordered by
            // package and class name.
            final Collator collator = Collator.getInstance();
            return new Comparator<AppModel>() {
                public final int compare(AppModel a, AppModel b) {
                    if (a.selected && !b.selected) return -1;
                    else if (!a.selected && b.selected) return 1;
                    else {
                        int result = collator.compare(a.name.toString().trim(), b.name.toString().trim());
                        if (result == 0) {
                            return a.code.compareTo(b.code);
                        } else {
                            return result;
                        }
                    }
                }
            };
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the parent for layout params but not attached; RecyclerView attaches
            // it.
            return new ViewHolder(mInflater.inflate(R.layout.item_apps, parent, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final ViewHolder viewHolder = (ViewHolder) holder;

            // The row's model is captured here and used again by the checkbox listener below.
            final AppModel appInfo = apps.get(holder.getAdapterPosition());

            viewHolder.textView.setText(appInfo.getName());
            Drawable appImg = mIcons.get(appInfo.getCode().flattenToString());

            viewHolder.imageView.setImageDrawable(appImg != null ? appImg : mDefaultImg);
            // The listener is removed before setChecked, so restoring a recycled row's state does
            // not run the previous row's handler.
            viewHolder.mSwitchCompat.setOnCheckedChangeListener(null);
            viewHolder.mSwitchCompat.setChecked(appInfo.isSelected());
            viewHolder.mSwitchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A row that is being removed or rebound has no position yet.
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // Ignores calls where the checkbox already matches the model, such as a state
                    // restored during binding.
                    if(apps.get(holder.getAdapterPosition()).isSelected() == isChecked){
                        return;
                    }

                    // Without usage access the model is left unchanged and the full refresh puts
                    // the checkbox back; the callback applies the stored package and state once
                    // the permission result arrives.
                    if (needPackageAccess()) {
                        tempPackage = apps.get(holder.getAdapterPosition()).getCode().getPackageName();
                        tempChecked = isChecked;
                        showPermissionAlert();
                        notifyDataSetChanged();
                        return;
                    }

                    appInfo.setSelected(isChecked);

                    // Row order is not recomputed here; a newly selected app stays in place until
                    // the next load or non-empty search sorts again.
                    List<Integer> positions = getPosition(apps.get(holder.getAdapterPosition()).code.getPackageName(), isChecked);
                    // When other rows share the package they changed too, so the whole list is
                    // refreshed; otherwise only this row is redrawn.
                    if (positions.size() > 1) {
                        saveToPreference();
                        notifyDataSetChanged();
                    } else {
                        saveToPreference();
                        notifyItemChanged(holder.getAdapterPosition());
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return apps.size();

        }

        @Override
        public Filter getFilter() {
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<AppModel> filteredArrayNames = new ArrayList<>();

                    // An empty query shows every loaded row, in load order and unsorted.
                    if (constraint.length() == 0) {
                        filteredArrayNames = appsAll;
                    } else {
                        String filterPattern = constraint.toString().toLowerCase(Locale.getDefault());
                        filteredArrayNames = getFilteredResults(filterPattern);

                    }
                    FilterResults results = new FilterResults();
                    results.values = filteredArrayNames;
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // apps is cleared and refilled on the main thread; a null result leaves the
                    // list empty.
                    apps.clear();
                    if (results != null && results.values != null) {
                        apps.addAll((List<AppModel>) results.values);
                    }
                    notifyDataSetChanged();
                }
            };
        }

        /**
         * Matches a lowercase substring of each label in the default locale, skips rows with an
         * empty package name, and sorts matches with the name comparator. Example: "ma" matches
         * both "Maps" and "Gmail".
         */
        List<AppModel> getFilteredResults(String constraint) {
            List<AppModel> results = new ArrayList<>();

            for (AppModel item : appsAll) {
                if (item.code.getPackageName().length() == 0)
                    continue;
                if (item.getName().toString().toLowerCase(Locale.getDefault()).contains(constraint)) {
                    results.add(item);
                }
            }
            if (results.size() > 0) {
                Collections.sort(results, getAppNameComparator());
            }
            return results;
        }

        private class LoadAppTask extends AsyncTask<Void, Void, Void> {
            /**
             * Built in the background and handed to apps and appsAll on the main thread, which
             * reads them.
             */
            private final List<AppModel> loaded = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... voids) {
                // Saved package names; a row starts selected when its package is in this list.
                final List<String> temp = AppSettings.get().getAppsList();

                // The MAIN and LAUNCHER pair lists only activities shown in the launcher, one
                // ResolveInfo per activity.
                final Intent i = new Intent(Intent.ACTION_MAIN, null);
                i.addCategory(Intent.CATEGORY_LAUNCHER);

                final PackageManager manager = mPackageManager;

                AppModel appData;
                List<ResolveInfo> availableActivities = manager.queryIntentActivities(i, 0);

                String selfPackage = mActivity.getPackageName();

                for (ResolveInfo ai : availableActivities) {

                    // This app's own package is never listed.
                    if (ai.activityInfo.packageName.equals(selfPackage)) {
                        continue;
                    }

                    ComponentName component = new ComponentName(ai.activityInfo.packageName, ai.activityInfo.name);
                    // One row per launcher activity, so a package with two launcher activities
                    // gets two rows.
                    appData = new AppModel(component, ai.loadLabel(manager).toString(), temp.contains(component.getPackageName()));
                    loaded.add(appData);
                    try {
                        // Each component's icon is loaded once; the activity icon is tried first,
                        // then the application icon. publishProgress runs onProgressUpdate, which
                        // refreshes the list on the main thread.
                        boolean icon = mIcons.containsKey(appData.code.flattenToString());
                        if (!icon) {
                            Drawable iconDrawable = manager.getActivityIcon(appData.code);
                            iconDrawable = iconDrawable == null ? manager.getApplicationIcon(appData.code.getPackageName()) : iconDrawable;
                            mIcons.put(appData.code.flattenToString(), iconDrawable);
                            publishProgress();
                        }
                    } catch (Exception e) {
                    }
                }
                // A fixed "Recent Apps" row for a system UI component is added by hand, with its
                // icon loaded the same way as the others.
                ComponentName component = new ComponentName("com.android.systemui", "com.android.systemui.recent.RecentsActivity");
                appData = new AppModel(component, "Recent Apps", temp.contains(component.getPackageName()));
                loaded.add(appData);
                try {
                    boolean icon = mIcons.containsKey(appData.code.flattenToString());
                    if (!icon) {
                        Drawable iconDrawable = manager.getActivityIcon(appData.code);
                        iconDrawable = iconDrawable == null ? manager.getApplicationIcon(appData.code.getPackageName()) : iconDrawable;
                        mIcons.put(appData.code.flattenToString(), iconDrawable);
                        publishProgress();
                    }
                } catch (Exception e) {
                }
                // Sorted before the copy into apps and appsAll, so both lists share one order.
                Collections.sort(loaded, getAppNameComparator());

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Both lists are replaced on the main thread before the progress view is hidden,
                // so search and binding only see the finished, sorted list.
                apps.clear();
                apps.addAll(loaded);
                appsAll.clear();
                appsAll.addAll(loaded);
                notifyDataSetChanged();
                mActivity.setLoading(false);

            }

            @Override

            protected void onPreExecute() {
                super.onPreExecute();

                mActivity.setLoading(true);
            }


            @Override
            protected void onProgressUpdate(Void... values) {
                notifyDataSetChanged();
            }
        }

        /**
         * Tapping anywhere on a row toggles its checkbox, which runs the same listener as tapping
         * the checkbox itself.
         */
        private static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ImageView imageView;
            private TextView textView;
            private AppCompatCheckBox mSwitchCompat;

            ViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.iv_appsIcon);
                textView = itemView.findViewById(R.id.tv_appName);
                mSwitchCompat = itemView.findViewById(R.id.sc);

                itemView.setOnClickListener(this);
            }


            @Override
            public void onClick(View v) {
                mSwitchCompat.toggle();
            }
        }
    }

    /**
     * One list row: the launcher component, its label, and whether its package is selected for
     * locking. The selection is the only field changed after construction.
     */
    static class AppModel {
        private ComponentName code = null;
        private CharSequence name = null;
        private boolean selected = false;

        public AppModel(ComponentName code, CharSequence name, boolean selected) {
            this.code = code;
            this.name = name;
            this.selected = selected;
        }

        public ComponentName getCode() {
            return code;
        }

        public CharSequence getName() {
            return name;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
