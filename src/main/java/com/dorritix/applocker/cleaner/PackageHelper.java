/*
 * Reads device memory totals and builds, per package, a CleanModel that sums the memory of the
 * running third-party services. getAllRunningServices groups services by package and counts each
 * process's PSS once per pid. clean takes such models and asks the system to kill the background
 * processes of each package. Both memory getters turn bytes into megabytes by dividing by 1024
 * twice and truncating.
 */
package com.dorritix.applocker.cleaner;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.Process;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PackageHelper {
    private final ActivityManager activityManager;
    private final PackageManager packageManager;
    private final Context context;

    public PackageHelper(Context context) {
        this.context = context;
        this.activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        this.packageManager = this.context.getPackageManager();
    }

    /**
     * Reads the first line of /proc/meminfo, keeps only its digits and scales kilobytes to bytes,
     * e.g. 3876544 kB gives 3876544 × 1024; an IOException returns 0.
     */
    @SuppressWarnings("deprecation")
    private long getTotalMemoryLegacy() {
        RandomAccessFile reader = null;
        String load;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            load = reader.readLine();
            return (Long.parseLong(load.replaceAll("\\D+", "")) * 1024);
        } catch (IOException ex) {
            return 0;
        } finally {

            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public int getTotalMemoryInMB() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // From API 16 the value comes from MemoryInfo.totalMem; earlier versions parse the proc
        // file instead.
        long result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? memoryInfo.totalMem : getTotalMemoryLegacy();
        // E.g. 4,000,000,000 bytes ÷ 1024 ÷ 1024 ≈ 3814.7, truncated to 3814.
        return (int) (result / 1024f / 1024f);
    }


    /**
     * A null or empty list does nothing; each kill is wrapped separately so one failing package
     * does not stop the rest.
     */
    public void clean(List<CleanModel> models) {
        if (models == null || models.size() == 0) return;
        for (CleanModel model: models){
            try{
                activityManager.killBackgroundProcesses(model.getPackageName());
            }catch (Exception e){

            }
        }
    }

    public int getAvailableMemoryInMB() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);
        // Free memory reported by the system, converted to megabytes the same way as the total.
        return (int) (info.availMem / 1024f / 1024f);
    }


    @SuppressWarnings("deprecation")
    public ArrayList<CleanModel> getAllRunningServices() {
        String selfPackage = context.getPackageName(); // to skip package own process
        final HashMap<String, CleanModel> models = new HashMap<>();
        // Pids already added to some model, so a process hosting several services adds its memory
        // only once.
        final Set<Integer> countedPids = new HashSet<>();
        // Integer.MAX_VALUE asks for every running service.
        final List<ActivityManager.RunningServiceInfo> runningServiceInfoList = this.activityManager.getRunningServices(Integer.MAX_VALUE);
        if (runningServiceInfoList == null || runningServiceInfoList.size() == 0)
            return new ArrayList<>();

        for (ActivityManager.RunningServiceInfo service : runningServiceInfoList) {
            // Skip core service like android.process.acore
            if (service.uid < Process.FIRST_APPLICATION_UID || countedPids.contains(service.pid))
                continue;

            ComponentName componentName = service.service;
            String packageName = componentName.getPackageName();
            if (selfPackage.equals(packageName) || "com.android.systemui".equals(packageName))
                continue;


            // The first service of a package creates its model; if the icon or label lookup
            // throws, that field is left unset and the model is still stored.
            CleanModel model = models.get(packageName);

            if (model == null) {
                model = new CleanModel();
                model.setPackageName(packageName);

                try {
                    model.setDrawable(this.packageManager.getApplicationIcon(packageName));
                } catch (Exception e) {
                }
                try {
                    model.setLabel(this.packageManager.getApplicationLabel(this.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)).toString());
                } catch (Exception e) {
                }
                models.put(packageName, model);
            }

            final Debug.MemoryInfo[] memoryInfoArray = this.activityManager.getProcessMemoryInfo(new int[]{service.pid});
            if (memoryInfoArray != null && memoryInfoArray.length > 0) {
                // Total PSS is in kilobytes; integer division gives whole megabytes, e.g. 52300 kB
                // gives 51, so a process under 1024 kB adds nothing.
                final int pss = memoryInfoArray[0].getTotalPss() / 1024;
                if (pss > 0) {
                    final int total = model.getSize() + pss;
                    model.setSize(total);
                    // The pid is marked only after a positive amount is added, so a process that
                    // rounded to 0 MB is queried again for its next service.
                    countedPids.add(service.pid);
                }
            }

        }
        // Models come out in HashMap order, which follows neither size nor service order.
        final ArrayList<CleanModel> list = new ArrayList<>();
        list.addAll(models.values());
        return list;
    }

}
