/*
 * Builds an onboarding list of installed launcher activities whose package is in recommendedApps,
 * with every row preselected, and merges the user's choices into the saved set of locked packages.
 * The activity creates a RecommendedAppAdapter, whose constructor starts a LoadAppTask. The task
 * queries launcher activities in the background, keeps the recommended ones and caches their
 * icons, then hands the rows to the adapter on the main thread while showing and hiding the
 * progress view through setLoading. The top switch drives invalidateCheck and the finish button
 * drives onFinish. onResume re-checks permissions while the PermissionDialog is showing, so the
 * same exit path runs once nothing is missing.
 */
package com.dorritix.applocker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorritix.applocker.deviceutils.PermissionHelper;
import com.dorritix.applocker.dialog.PermissionDialog;
import com.dorritix.applocker.service.GuideOverlayService;
import com.dorritix.applocker.service.PrivacyService;
import com.dorritix.applocker.utils.AppSettings;
import com.dorritix.applocker.utils.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Onboarding screen that lists the launcher activities whose package appears in recommendedApps,
 * all preselected. Finishing saves the choice, then either shows the permission dialog or starts
 * PrivacyService and moves on to HomeActivity.
 */
public class RecommendedActivity extends AppCompatActivity {

    /**
     * Created at the end of onCreate and read by onFinish and onResume; onResume guards against
     * null, while onFinish relies on the button click only arriving after onCreate has returned.
     */
    private PermissionDialog dialog;

    public static class RecommendedAppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Icon cache keyed by ComponentName.flattenToString(). It is written from the background
         * thread and read in onBindViewHolder on the main thread, which is why a concurrent map is
         * used. A missing key makes the row fall back to mDefaultImg.
         */
        private final ConcurrentHashMap<String, Drawable> mIcons = new ConcurrentHashMap();

        /**
         * Rows the adapter binds, in the order the package manager returned them; getItemCount and
         * onBindViewHolder read it directly.
         */
        private final List<AppModel> apps = new ArrayList<AppModel>();
        private final PackageManager mPackageManager;
        private RecommendedActivity mActivity;
        private LayoutInflater mInflater;
        private Drawable mDefaultImg;

        /**
         * Holds the last value passed to invalidateCheck.
         */
        boolean check;

        /**
         * Loading starts here and calls setLoading, which uses findViewById, so the adapter must
         * be built after the activity's content view is set.
         */
        RecommendedAppAdapter(RecommendedActivity activity) {
            this.mActivity = activity;
            this.mInflater = activity.getLayoutInflater();
            this.mPackageManager = activity.getPackageManager();
            mDefaultImg = ContextCompat.getDrawable(mActivity, R.mipmap.ic_launcher);
            startLoad();
        }

        /**
         * Runs the launcher query off the main thread; onPreExecute and onPostExecute switch the
         * progress view on and off around it.
         */
        private class LoadAppTask extends AsyncTask<Void, Void, Void> {
            /**
             * Built in the background and handed to apps on the main thread, which reads it.
             */
            private final List<AppModel> loaded = new ArrayList<>();

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Replaced, not added to, so that running the task again does not duplicate rows.
                apps.clear();
                apps.addAll(loaded);
                notifyDataSetChanged();
                mActivity.setLoading(false);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mActivity.setLoading(true);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                // Flags 0 return every launcher entry, so a package with two launcher activities
                // gives two rows that share one package name. Each entry is checked against
                // recommendedApps by a linear scan over the array.
                List<ResolveInfo> resolveInfoList = mPackageManager.queryIntentActivities(mainIntent, 0);
                for (ResolveInfo resolveInfo : resolveInfoList) {
                    boolean isRecommended = Arrays.asList(recommendedApps).contains(resolveInfo
                            .activityInfo.packageName);
                    ComponentName activity = new ComponentName(resolveInfo.activityInfo.
                            packageName,
                            resolveInfo.activityInfo.name);
                    if (!isRecommended)
                        continue;
                    final AppModel appModel = new AppModel(activity, resolveInfo.loadLabel
                            (mPackageManager).toString(), true);
                    loaded.add(appModel);
                    // Icon lookup errors (getActivityIcon throws NameNotFoundException for a
                    // component that is gone) are swallowed, so the row is kept and shows the
                    // default image.
                    try {

                        if (!mIcons.containsKey(appModel.code.flattenToString())) {
                            Drawable d = mPackageManager.getActivityIcon(appModel.code);
                            if (d == null) {
                                d = mPackageManager.getApplicationIcon(appModel.code
                                        .getPackageName());
                            }
                            mIcons.
                                    put(appModel.code.flattenToString(), d);
                            // Rows only enter apps in onPostExecute, so these progress refreshes
                            // can only repaint rows that are already bound.
                            publishProgress();
                        }

                    } catch (Exception e) {

                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                notifyDataSetChanged();
            }
        }

        /**
         * Called from the top switch: true selects every row and false clears every row,
         * overriding any choice made on a single row.
         */
        private void invalidateCheck(boolean check) {
            this.check = check;
            for (AppModel appModel: apps) {
                appModel.setSelected(check);
            }
            notifyDataSetChanged();
        }

        /**
         * Merges into the saved set instead of replacing it: selected packages are added,
         * unselected ones removed, and saved packages with no row here stay as they were. Example:
         * saved {a}, row b selected, row a unselected gives {b}. The TreeSet drops duplicates, so
         * when two rows share a package, the later row decides its state. Selecting or clearing
         * the downloads UI package also adds or removes "com.android.documentsui" along with it.
         */
        void saveToPreference() {
            Set<String> apps = new TreeSet<>(AppSettings.get().getAppsList());
            for (AppModel appModel : RecommendedAppAdapter.this.apps) {
                if (appModel.isSelected()) {
                    if (appModel.code.getPackageName().equals("com.android.providers" +
                            ".downloads.ui")) {
                        apps.add("com.android.documentsui");
                    }
                    apps.add(appModel.code.getPackageName());
                } else {
                    if (appModel.code.getPackageName().equals("com.android.providers" +
                            ".downloads.ui")) {
                        apps.remove("com.android.documentsui");
                    }
                    apps.remove(appModel.code.getPackageName());
                }
            }
            AppSettings.get().saveAppsList(mActivity, apps);

        }

        /**
         * Saves first, so the choice persists even if the permission dialog is left open. When
         * permissions are still missing, the dialog is shown and onResume later finishes the flow.
         * Otherwise the service starts and HomeActivity replaces this screen.
         */
        public void onFinish() {
            saveToPreference();
            if (PermissionHelper.showPermissionAlert(mActivity)) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.dialog.show();
                    }
                });
            } else {
                PrivacyService.startService(mActivity.getApplicationContext());
                mActivity.startActivity(new Intent(mActivity, HomeActivity.class));
                mActivity.finish();
            }


        }

        /**
         * Clears the rows before the task runs, so the list is empty until onPostExecute fills it.
         */
        private void startLoad() {
            mActivity.setLoading(true);
            apps.clear();
            new LoadAppTask().execute();
        }

        /**
         * Synchronous version of the task's filtering, run on the caller's thread. It fills apps
         * directly but loads no icons and does not notify the view.
         */
        public void getRecommendedApps(Context context) {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            apps.clear();
            List<ResolveInfo> resolveInfoList = mPackageManager.queryIntentActivities
                    (mainIntent, 0);
            for (ResolveInfo resolveInfo : resolveInfoList) {
                boolean isRecommended = Arrays.asList(recommendedApps).contains(resolveInfo
                        .activityInfo.packageName);
                ComponentName activity = new ComponentName(resolveInfo.activityInfo.
                        packageName,
                        resolveInfo.activityInfo.name);
                if (!isRecommended)
                    continue;
                final AppModel appModel = new AppModel(activity, resolveInfo.loadLabel
                        (mPackageManager).toString(), true);
                apps.add(appModel);

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(mInflater.inflate(R.layout.item_apps, parent, false));
        }



        /**
         * The listener is removed before setChecked because a recycled holder still carries the
         * listener for its previous AppModel; otherwise setting the state would write into the
         * wrong row. The new listener captures this row's AppModel and position.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final ViewHolder viewHolder = ((ViewHolder) holder);
            final AppModel appInfo = apps.get(position);
            viewHolder.textView.setText(appInfo.getName());
            Drawable drawable = mIcons.get(appInfo.getCode().flattenToString());
            viewHolder.imageView.setImageDrawable(drawable != null ? drawable : mDefaultImg);
            viewHolder.mSwitchCompat.setOnCheckedChangeListener(null);
            viewHolder.mSwitchCompat.setChecked(appInfo.isSelected());
            viewHolder.mSwitchCompat.setOnCheckedChangeListener(new CompoundButton
                    .OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    appInfo.setSelected(b);
                    notifyItemChanged(position);
                }
            });

        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        /**
         * A click anywhere on the row toggles the checkbox, which fires the checked listener
         * installed in onBindViewHolder.
         */
        private static class ViewHolder extends RecyclerView.ViewHolder implements View
                .OnClickListener {

            private ImageView imageView;
            private TextView textView;
            private AppCompatCheckBox mSwitchCompat;

            public ViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.iv_appsIcon);
                textView = itemView.findViewById(R.id.tv_appName);
                // The R.id.sc view in item_apps must be an AppCompatCheckBox, or this cast throws
                // when the holder is created.
                mSwitchCompat = (AppCompatCheckBox) itemView.findViewById(R.id.sc);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                mSwitchCompat.toggle();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Make sure the AppSettings are init
        AppSettings.init(getApplicationContext());
        setContentView(R.layout.activity_recommended);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        TextView tvTitle = findViewById(R.id.tv_title);


        tvTitle.setText(R.string.title_activity_main2);
        RecyclerView recyclerView = findViewById(R.id.recycler_app_recommended);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager
                .VERTICAL, false));
        // Building the adapter starts the background load at once; it has to come after
        // setContentView so the progress view exists.
        final RecommendedAppAdapter adapter = new RecommendedAppAdapter(this);
        recyclerView.setAdapter(adapter);


        SwitchCompat mCheckNone = findViewById(R.id.sc_check_none);
        mCheckNone.setTypeface(Utilities.getTypeFace(getApplicationContext()));

        // Forwards every change of the switch to all rows through invalidateCheck.
        mCheckNone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                adapter.invalidateCheck(b);
            }
        });

        View btFinish = findViewById(R.id.bt_finish);

        btFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.onFinish();
            }
        });

        // The dialog is only shown later, by onFinish or when onResume finds it already showing.
        dialog = new PermissionDialog(this);

    }

    /**
     * Toggles the view with id progress: shown while loading and removed from layout (GONE)
     * afterwards.
     */
    public void setLoading(boolean loading) {
        findViewById(R.id.progress).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * One list row. code identifies the launcher activity, and only its package name is saved;
     * selected starts true for every recommended row.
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

    /**
     * A showing dialog means the user went to grant permissions and has now returned. The guide
     * overlay is stopped, and if nothing is missing any more the flow exits as in onFinish;
     * otherwise the dialog refreshes its state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (dialog != null &&dialog.isShowing()) {
            GuideOverlayService.stopService(getApplicationContext());
            if (!PermissionHelper.showPermissionAlert(this)){
                dialog.dismiss();
                PrivacyService.startService(getApplicationContext());
                startActivity(new Intent(RecommendedActivity.this, HomeActivity.class));
                finish();
            } else {
                dialog.refresh();
            }
        }
    }

    /**
     * Matched against ResolveInfo package names by exact string comparison. The array is public,
     * static and mutable, so any change to it affects later loads.
     */
    public static String[] recommendedApps = new String[]{
            "com.whatsapp",
            "com.whatsapp.w4b",
            "com.android.settings",
            "com.android.vending",
            "com.jb.gosms",
            "com.viber.voip",
            "kik.android",
            "com.tencent.mm",
            "com.tencent.mtt",
            "com.tencent.mobileqq",
            "jp.naver.line.android",
            "com.instagram.android",
            "com.facebook.orca",
            "com.facebook.katana",
            "com.android.mms",
            "com.android.settings",
            "com.sec.android.gallery3d",
            "com.android.gallery3d",
            "com.android.contacts",
            "com.cooliris.media",
            "com.android.phone",
            "com.miui.gallery",//Xiaomi gallery
            "com.google.android.packageinstaller",
            "com.sgiggle.production",
            "com.snapchat.android",
            // Snapchat
            "com.mico",
            "com.unearby.sayhi",
            // SayHi Chat
            "com.unii.fling",
            // Fling
            "com.nimbuzz",
            "com.futurebits.instamessage.free",
            "com.askfm",
            "com.tumblr",
            //Tumblr
            "com.jnj.mocospace.android",
            //Mocospace
            "co.vine.android",
            "com.quoord.tapatalkpro.activity",
            "com.jaumo",
            "in.veems",
            "com.gogii.textplus",
            "com.waplog.social",
            "com.twitter.android",
            "com.kakao.talk",
            "com.google.android.apps.plus",
            //Google Plus
            "com.google.android.contacts",
            "com.google.android.apps.photos",
            //Google Photos
            "com.google.android.apps.messaging",
            "com.google.android.talk",
            "com.lge.email",
            //Email
            "com.android.email",
            //Email
            "com.google.android.apps.inbox",
            //Inbox
            "com.paypal.android.p2pmobile",
            //Paypal
            "com.skype.raider",
            //Skype
            "org.telegram.messenger",
            "mobi.drupe.app",


    };
}
