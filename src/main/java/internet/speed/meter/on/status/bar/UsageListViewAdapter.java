/*
 * Backs a list of daily data usage for today and the 31 days before it, newest first. The
 * constructor reads each day's row from the daily usage database once and keeps the results in
 * data; nothing is reloaded afterwards. It chooses mobile or WiFi columns by type, and download,
 * total or upload by position. getView binds each item's date and its MB or GB text from
 * usageToText into a recycled row.
 */
package internet.speed.meter.on.status.bar;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import internet.speed.meter.on.status.bar.utils.Constants;
import internet.speed.meter.on.status.bar.utils.DBaseHelper;
import internet.speed.meter.on.status.bar.utils.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class UsageListViewAdapter extends BaseAdapter {

    Context context;
    /**
     * Column choice: 0 is download, 1 is upload plus download, 2 is upload, and any other value
     * leaves every usage at 0. getView's parameter of the same name is the row index and hides
     * this field.
     */
    int position = 0;
    LayoutInflater inflater;

    int type;

    private class ItemClass{
        private long usageSize=0;
        private int position=0;

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        private String date="";

        public String getDate() {
            return date;
        }

        /**
         * Turns a day count since 1970/1/1 into the displayed date via Tools.dateAfterDaysAdd.
         */
        public void setDate(int day) {
            this.date= Tools.dateAfterDaysAdd("1970/1/1",day);
        }

        public void setUsage(long size){
            this.usageSize=size;
        }
        public long getUsage(){
            return this.usageSize;
        }
    }

    public UsageListViewAdapter(Context context, int position, int type) {
        this.context = context;
        this.position=position;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.type = type;

        // Today's date; Calendar.MONTH is zero-based, hence the +1.
        Calendar cal = Calendar.getInstance();
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DAY_OF_MONTH);

        // Day number of today counted from 1970/1/1, the numbering used for the day query below.
        int diff = Tools.diffBitweenDates(y, m, d,1970,1,1);

        DBaseHelper helper = new DBaseHelper(context, DBaseHelper.DAILY_USAGE_DB,1);
        SQLiteDatabase db = helper.getReadableDatabase();

        // Runs from today's day number down to 31 days earlier, inclusive, so the list always
        // holds 32 items, newest first; for example, diff 19000 queries days 19000 down to 18969.
        for (int i=diff;i>=diff-31;--i){

            // Matches rows for exactly one day; all matched rows share that day, so the DESC
            // ordering does not decide which row moveToLast picks.
            Cursor c = db.query(DBaseHelper.DAILY_USAGE_DB_TABLE, null
                    , "day=?", new String[] { ""+i }, null, null, "day DESC");

            ItemClass item = new ItemClass();

            if(c.getCount()!=0){

                // When several rows exist for one day, the last one in cursor order is used.
                if(c.moveToLast()){

                    item.setDate(c.getInt(c.getColumnIndex("day")));

                    // TYPE_MOBILE_USAGE selects the mobile columns, anything else the WiFi ones
                    if(this.type == Constants.TYPE_MOBILE_USAGE){
                        if(position==0)
                            item.setUsage(c.getLong(c.getColumnIndex("mobile_down")));
                        if(position==1){
                            item.setUsage(c.getLong(c.getColumnIndex("mobile_up"))+c.getLong(c.getColumnIndex("mobile_down")));
                        }
                        if(position==2){
                            item.setUsage(c.getLong(c.getColumnIndex("mobile_up")));
                        }
                    }else{
                        if(position==0)
                            item.setUsage(c.getLong(c.getColumnIndex("wifi_down")));
                        if(position==1){
                            item.setUsage(c.getLong(c.getColumnIndex("wifi_up"))+c.getLong(c.getColumnIndex("wifi_down")));
                        }
                        if(position==2){
                            item.setUsage(c.getLong(c.getColumnIndex("wifi_up")));
                        }
                    }

                }

            }else{
                // Days with no row still get an entry showing 0, so the list has no gaps.
                item.setDate(i);
                item.setUsage(0);
            }

            // data is already initialised here even though it is declared further down, because
            // field initialisers run before the constructor body.
            data.add(item);
            c.close();
        }
        // The database is needed only while building the list, so it is closed right after
        // loading.
        db.close();
        helper.close();

    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder holder = null;
        // Inflates a row and caches its two text views only for new rows; recycled rows reuse the
        // ViewHolder stored in their tag.
        if (convertView == null) {

            v = inflater.inflate(R.layout.usage_listview_item, null);

            holder = new ViewHolder();
            holder.dateTextView = (TextView) v.findViewById(R.id.itemDate);
            holder.dataUsageTextView = (TextView) v.findViewById(R.id.itemUsageSize);

            v.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ItemClass item = data.get(position);

        holder.dateTextView.setText(item.getDate());
        holder.dataUsageTextView.setText(usageToText(item.getUsage()));

        holder.dateTextView.setTextColor(Color.BLACK);
        holder.dataUsageTextView.setTextColor(Color.BLACK);

        return v;

    }

    /**
     * Converts bytes to MB, switching to GB above 1023 MB, then truncates rather than rounds:
     * under 10 keeps two decimals, under 100 one, under 1024 none. Example: 1,610,612,736 bytes is
     * 1536 MB, becomes 1.5 GB, val is 150, and the text is "1.5 GB". The double is printed as is,
     * so trailing zeros vanish and 4.70 shows as 4.7.
     */
    private String usageToText(double value){
        double d = value/1024.0/1024.0;
        String unit=" MB";

        if(d>1023){
            d=d/1024;
            unit=" GB";
        }

        String s;
        // Exactly zero prints as "0 MB" rather than with decimals.
        if(d==0)
            s = 0+unit;
        else
        if(d<10){
            long val = (long)(d*100);
            s = (val/100.0)+unit;
        }else
        if(d<100){
            long val = (long)(d*10);
            s = (val/10.0)+unit;
        }else if(d<1024){

            long val = (long)(d);
            s = val+unit;
        }else{

            long val = (long)(d/1024)*100;
            s = (val/100.0)+unit;
        }
        return s;
    }

    List<ItemClass> data = new ArrayList<ItemClass>();

    /**
     * Holds the two text views of one row, so getView avoids repeated findViewById calls.
     */
    private static class ViewHolder {
        TextView dateTextView;
        TextView dataUsageTextView;
    }
}
