/*
 * Binds a list of AppInfo records to list rows showing icon, app name, package, total traffic and
 * separate download and upload figures. Each row also has two bars whose layout weights follow the
 * download/upload split. Rows are recycled: the child views found on first inflation are cached in
 * a ViewHolder stored as the row's tag. The list is held by reference and replaced wholesale
 * through refreshApkInfoList.
 */
package internet.speed.meter.on.status.bar.usage;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import internet.speed.meter.on.status.bar.R;
import internet.speed.meter.on.status.bar.utils.Tools;

import java.util.List;

public class AppsUsedTrafficListAdapter extends BaseAdapter {
    List<AppInfo> appInfos;
    Context context;


    public AppsUsedTrafficListAdapter(Context context , List<AppInfo> appInfos){
        this.context = context;
        this.appInfos = appInfos;
    }


    /**
     * Swaps the backing list without notifying observers, so visible rows change only when
     * notifyDataSetChanged is called or the list redraws.
     */
    public void refreshApkInfoList(List<AppInfo> appInfos){
        this.appInfos = appInfos;
    }

     /**
      * Caches the row's child views so findViewById runs once per inflated row instead of on every
      * bind.
      */
     static private class ViewHolder{
        ImageView appIcon;
        TextView packageNameTextView;
        TextView appNameTextView;
        View downloadView;
        View uploadView;
        TextView appTotalTrafficTextView;
        TextView appDownloadedTrafficTextView;
        TextView appUploadedTrafficTextView;
    }

    @Override
    public int getCount() {
        return appInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return appInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when the list is replaced or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder viewHolder = null;
        // A new row is inflated and its holder attached as the tag. A recycled row carries the
        // holder set here, which is why the cast in the else branch works.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.apps_usage_list_view_item, null, false);

            viewHolder = new ViewHolder();
            viewHolder.appIcon = (ImageView)v.findViewById(R.id.app_item_icon);
            viewHolder.appNameTextView = (TextView)v.findViewById(R.id.app_item_name);
            viewHolder.packageNameTextView = (TextView)v.findViewById(R.id.app_item_package_name);
            viewHolder.appTotalTrafficTextView = (TextView)v.findViewById(R.id.app_item_total_text_view);
            viewHolder.downloadView = v.findViewById(R.id.app_item_download_view);
            viewHolder.uploadView = v.findViewById(R.id.app_item_upload_view);
            viewHolder.appDownloadedTrafficTextView = (TextView)v.findViewById(R.id.app_item_download_text_view);
            viewHolder.appUploadedTrafficTextView = (TextView)v.findViewById(R.id.app_item_upload_text_view);
            v.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        AppInfo appInfo = (AppInfo)getItem(position);
        viewHolder.appNameTextView.setText(appInfo.appName);
        viewHolder.packageNameTextView.setText(appInfo.appPackageName);
        Drawable icon = null;
        // Apps whose package can no longer be found, such as uninstalled ones, get the default
        // icon instead.
        try {
            icon = context.getPackageManager()
                    .getApplicationIcon(appInfo.appPackageName);
            viewHolder.appIcon.setImageDrawable(icon);
        } catch (PackageManager.NameNotFoundException e) {
            viewHolder.appIcon.setImageResource(R.drawable.apps_icon_blue);
        }

        // The total is computed as download plus upload bytes at bind time.
        viewHolder.appTotalTrafficTextView.setText(
                context.getResources().getString(R.string.total) + " " + Tools.getFormatedUsageForSmallStatistics(appInfo.downloadSize + appInfo.uploadSize));

        viewHolder.appDownloadedTrafficTextView.setText("Download: " + Tools.getFormatedUsageForSmallStatistics(appInfo.downloadSize));
        viewHolder.appUploadedTrafficTextView.setText("Upload: " + Tools.getFormatedUsageForSmallStatistics(appInfo.uploadSize));

        // Weights follow raw byte counts, so 3 MB down and 1 MB up split the bar space 3:1 between
        // the two views.
        LinearLayout.LayoutParams  downloadViewParames = (LinearLayout.LayoutParams )viewHolder.downloadView.getLayoutParams();
        downloadViewParames.weight = appInfo.downloadSize;
        LinearLayout.LayoutParams  uploadViewParames = (LinearLayout.LayoutParams )viewHolder.uploadView.getLayoutParams();
        uploadViewParames.weight = appInfo.uploadSize;

        return v;
    }
}
