/*
 * Lets the user pick which launchable apps are watched, capped at six. AppLoader first reloads the
 * saved selection, a Gson JSON list under KEY_APPS_LIST, drops packages no longer installed and
 * saves the result. It then streams every launcher entry to the UI thread, where selected entries
 * go ahead of the rest in appsListShow. Each tap flips one entry, updates AccessService or
 * NotificationService when they are running, rebuilds selectedAppsList from the displayed order
 * and writes it back. The header shows whether either service is active and opens the matching
 * system settings screen.
 */
package com.dalravel.alertonfleshlight.callalert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.service.AccessService;
import com.example.service.NotificationService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ManageAppActivity extends Activity {
    /**
     * Static, so it outlives the activity; it is reassigned in every onCreate and is what
     * AppLoader reads from its background thread.
     */
    private static SharedPreferences pre;
    private SharedPreferences.Editor editor;
    private ApplicationAdapter appsAdapter;
    private ListView lvApps;
    private TextView tvActiveTitle, tvActiveStatus, tvCount;
    /**
     * Same list object the adapter draws, so in-place changes followed by notifyDataSetChanged
     * update the screen; selected entries sit at the front.
     */
    private ArrayList<ApplicationInfoToShow> appsListShow = new ArrayList<>();
    /**
     * In-memory copy of the saved selection; replaced by the Gson result in doInBackground and
     * rebuilt after every tap.
     */
    private ArrayList<ApplicationInfo> selectedAppsList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_app);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        pre = getSharedPreferences(SharePreferenceConstant.KEY_DATA,
                Context.MODE_PRIVATE);
        editor = pre.edit();

        LinearLayout headerContainer = (LinearLayout) findViewById(R.id.manage_app_title_container_up);
        headerContainer.setOnClickListener(onClick);
        FrameLayout activeContainer = (FrameLayout) findViewById(R.id.manage_app_active_container);
        activeContainer.setOnClickListener(onClick);
        tvCount = (TextView) findViewById(R.id.tvCount);
        tvActiveTitle = (TextView) findViewById(R.id.manage_app_active_text_title);
        tvActiveStatus = (TextView) findViewById(R.id.manage_app_active_text_status);
        lvApps = (ListView) findViewById(R.id.manage_app_listview);


        appsAdapter =  new ApplicationAdapter(this, 0, appsListShow);
        lvApps.setAdapter(appsAdapter);

        // Started only after the adapter is attached, because onProgressUpdate calls
        // notifyDataSetChanged on it.
        new AppLoader().execute();


        lvApps.setOnItemClickListener(new AppItemClickListener());
    }

    @Override
    protected void onResume() {
        // From API 18 the feature counts as off only when neither service is active; below API 18
        // only AccessService is checked. This runs on every return, so coming back from the screen
        // opened by goAccessibility refreshes the label.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !AccessService.isActive() &&
                !NotificationService.isActive()) ||
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && !AccessService.isActive())){
            tvActiveTitle.setText("Tab to turn ON");
            tvActiveStatus.setText("OFF");
        } else {
            tvActiveTitle.setText("Tab to turn OFF");
            tvActiveStatus.setText("ON");
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    class AppLoader extends AsyncTask<Void, ApplicationInfoToShow, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Null when nothing was ever saved or the selection was emptied, since an empty
            // selection is stored as null.
            String selectedAppsString = pre.getString(SharePreferenceConstant.KEY_APPS_LIST, null);
            if (selectedAppsString != null) {
                Gson gson = new Gson();
                // The TypeToken subclass keeps the element type at run time, so Gson builds
                // ApplicationInfo objects rather than generic maps.
                selectedAppsList = gson.fromJson(selectedAppsString, new ApplicationInfoListToken().getType());
                Log.d("TEST", "Get list: " + selectedAppsList.size());

                // Iterates over a copy because removing from selectedAppsList inside its own
                // for-each loop would throw ConcurrentModificationException.
                ArrayList<ApplicationInfo> selectedAppsListBuff = new ArrayList<>();
                selectedAppsListBuff.addAll(selectedAppsList);

                // Drop saved apps that are no longer installed
                for (ApplicationInfo itemAi : selectedAppsListBuff) {
                    if (!appInstalledOrNot(itemAi.getPackageName())) {
                        selectedAppsList.remove(itemAi);
                    }
                }

                if (selectedAppsList.isEmpty()) {
                    // Passing null to putString removes the key, so the next load takes the null
                    // branch above.
                    editor.putString(SharePreferenceConstant.KEY_APPS_LIST, null);
                    editor.commit();
                } else {
                    Log.d("TEST", "Save selected list after check: " + selectedAppsList.size());
                    // Writes back the pruned list; e.g. three saved apps with one uninstalled
                    // leaves a two-entry JSON array.
                    editor.putString(SharePreferenceConstant.KEY_APPS_LIST,
                            new Gson().toJson(selectedAppsList));
                    editor.commit();
                }
            }

            PackageManager pm = getApplicationContext().getPackageManager();

            final List<ApplicationInfo> listApp = new ArrayList<>();
            // Queries launcher activities rather than installed packages, so one entry is produced
            // per launcher activity and apps without one never appear.
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> packList = getApplicationContext()
                    .getPackageManager().queryIntentActivities(mainIntent, 0);

            appsListShow.clear();

            for (ResolveInfo packInfo : packList) {

                ApplicationInfoToShow appInfo = new ApplicationInfoToShow();
                appInfo.setName(packInfo.loadLabel(pm).toString());
                appInfo.setIcon(packInfo.loadIcon(pm));
                appInfo.setPackageName(packInfo.activityInfo.packageName);
                // Each entry is handed to onProgressUpdate on the UI thread, where the list is
                // changed, so the adapter receives additions one by one.
                publishProgress(appInfo);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(ApplicationInfoToShow... values) {
            super.onProgressUpdate(values);
            ApplicationInfoToShow applicationInfo = values[0];
            // Shows the size of the saved selection loaded in doInBackground, not the number of
            // entries placed so far.
            updateCount();
            // Selected apps are inserted ahead of the unselected ones
            if (selectedAppsList.contains(applicationInfo.toApplicationInfo())) {
                applicationInfo.setSelected(true);
                if (!appsListShow.isEmpty()) {
                    ArrayList<ApplicationInfoToShow> appsListShowBuff = new ArrayList<>();
                    appsListShowBuff.addAll(appsListShow);
                    int i;
                    // Scans a snapshot for the first unselected slot; e.g. with [S1, U1, U2] a
                    // selected S2 goes in at index 1, giving [S1, S2, U1, U2]. The snapshot keeps
                    // the index walk from seeing the insertion.
                    for (i = 0; i < appsListShowBuff.size(); i++) {
                        if (!appsListShowBuff.get(i).isSelected()) {
                            appsListShow.add(i, applicationInfo);
                            break;
                        }
                    }
                    // Reaching the end means every current entry is selected, e.g. [S1, S2] leaves
                    // i at 2, so the new one is appended.
                    if (i == appsListShowBuff.size()) {
                        appsListShow.add(applicationInfo);
                    }
                } else {
                    appsListShow.add(0, applicationInfo);
                }
            } else {
                appsListShow.add(applicationInfo);
            }
            appsAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        /**
         * Captures ArrayList<ApplicationInfo> as a Type that Gson can deserialize into.
         */
        class ApplicationInfoListToken extends TypeToken<ArrayList<ApplicationInfo>> {
        }
    }

    /**
     * Orders by name with String.compareTo, which is case-sensitive, so uppercase initials sort
     * before lowercase ones.
     */
    class SortAppName implements Comparator<ApplicationInfo> {

        @Override
        public int compare(ApplicationInfo lhs, ApplicationInfo rhs) {
            return lhs.getName().compareTo(rhs.getName());
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
     * to false.
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed ;
    }


    class AppItemClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int position, long id) {

            if (!appsListShow.get(position).isSelected()) {

                int countSelect = 0;

                // Counts selections in the displayed list, so the limit follows the current screen
                // state rather than selectedAppsList.
                for (ApplicationInfoToShow ai : appsListShow) {
                    if (ai.isSelected()) {
                        countSelect++;
                    }
                }

                // With six already selected, a seventh tap opens UpgradeDialog and returns before
                // anything is selected, counted or saved, so at most six apps are stored.
                if (countSelect >= 6) {

                    new UpgradeDialog(ManageAppActivity.this).show();
                    return;
                } else {
                    appsListShow.get(position).setSelected(true);
                    // NotificationService is used only from API 18; a running service gets the
                    // entry straight away, otherwise only the saved list changes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        if (NotificationService.isActive()) {
                            NotificationService.addAppList(appsListShow.get(position));
                        }
                    }

                    if (AccessService.isActive()) {
                        AccessService.addAppList(appsListShow.get(position));
                    }
                }

            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (NotificationService.isActive()) {
                        NotificationService.removeAppList(appsListShow.get(position));
                    }
                }
                if (AccessService.isActive()) {
                    AccessService.removeAppList(appsListShow.get(position));
                }
                // Unselecting leaves the entry where it is; the selected-first order is only
                // rebuilt on the next load.
                appsListShow.get(position).setSelected(false);
            }
            appsAdapter.notifyDataSetChanged();

            // Rebuilt in display order before updateCount so the counter shows the new size, then
            // persisted the same way AppLoader does.
            selectedAppsList.clear();
            for (ApplicationInfoToShow ai : appsListShow) {
                if (ai.isSelected()) {
                    selectedAppsList.add(ai.toApplicationInfo());
                }
            }
            updateCount();
            if (selectedAppsList.isEmpty()) {
                editor.putString(SharePreferenceConstant.KEY_APPS_LIST, null);
                editor.commit();
            } else {
                Log.d("TEST", "Save selected list: " + selectedAppsList.size());
                editor.putString(SharePreferenceConstant.KEY_APPS_LIST,
                        new Gson().toJson(selectedAppsList));
                editor.commit();
            }
        }
    }

    /**
     * One listener instance serves both header views and dispatches on the clicked view's id.
     */
    View.OnClickListener onClick = new HeaderClickListener();

    class HeaderClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.manage_app_title_container_up:
                    finish();
                    break;
                case R.id.manage_app_active_container:
                    goAccessibility();
                    break;
                default:
                    break;
            }
        }
    }

    private void goAccessibility() {
        Intent intent;
        // API 18 and above opens notification listener settings, older versions the accessibility
        // settings, matching which service onResume checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            } catch (Exception e) {
                intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
            }
        } else {
            intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
        }
        startActivityForResult(intent, 0);
    }

    private void updateCount() {
        if (tvCount != null && selectedAppsList != null) {
            // Shows the number, e.g. "3", or an empty label when nothing is selected.
            tvCount.setText(selectedAppsList.size() > 0 ? selectedAppsList.size() + "" : "");
        }
    }
}
