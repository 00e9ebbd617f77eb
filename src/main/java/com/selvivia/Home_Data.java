/*
 * Shows a pull-to-refresh list of water and electricity billing records fetched from the server,
 * and lets the user open, delete or file a record. onCreate starts two worker threads. One
 * requests the record list and the other requests the allowed filing window, and each posts its
 * raw JSON reply to the main-thread handler under its own what code. The handler fills a set of
 * parallel per-field lists, all indexed by row, and initListView turns them into adapter rows and
 * wires the click and long-click actions. Deleting and the menu's filing action both rely on state
 * the handler stored earlier: the pending row position and the window dates.
 */
package com.selvivia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jingchen.pulltorefresh.PullToRefreshLayout;

import interfaces.Get;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

import thread.DelrepairThread;

import tools.DateTool;
import tools.DialogTool;
import tools.GetTool;
import tools.Md5;

/**
 *资 料 报 送 activity
 */
public class Home_Data extends Activity implements Get {

    /**
     * No code here changes page, so every list request asks for page 1.
     */
    private int page = 1;//当前页
    /**
     * Both pull callbacks raise this by 7, so each refresh re-fetches the whole list with a bigger
     * page: 10, then 17, then 24.
     */
    private int size = 10;//每次请求条数
    private PullToRefreshLayout ptrl;
    private ListView listView;
    private TextView tv;

    /**
     * Each of these lists holds one field per record, and entry i of every list belongs to the
     * same row. Every clear, add and remove must touch all of them together, or clicks will read
     * fields from the wrong record.
     */
    private List<String> waterRate;
    private List<String> electricity;
    private List<String> waterAmount;
    private List<String> electricityAmount;
    private List<String> totalWater;
    private List<String> totalElectricity;
    private List<String> totalAll;
    private List<String> payMonth;
    private List<String> garbageFee;
    private List<Integer> status;
    private List<String> times;
    private List<String> eRemark,wRemark;
    /**
     * Holds the pay-state label for each row; initListView fills it from status rather than
     * reading it from the JSON.
     */
    private List<String> payStates;
    /**
     * Holds the rows backing simpleAdapter, keyed "b" to "e". A delete removes from this same list
     * in place so that notifyDataSetChanged can redraw it.
     */
    private List<Map<String,Object>> list;
    private List<String> ids;
    private List<String> addTime;

    private SimpleAdapter simpleAdapter;

    /**
     * Holds the filing window dates as yyyy-MM-dd strings, taken from the reply to the second
     * onCreate request. They stay null until that reply is handled.
     */
    private String queryBegin=null,queryEnd=null;
    /**
     * This handler is created with the activity on the main thread, so handleMessage runs on the
     * UI thread. Worker threads hand their reply strings to it. Code 70 is a list reply, 39 a
     * delete reply and 71 the filing window.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg!=null){
                switch(msg.what){
                    case 70:
                        String str =(String) msg.obj;
                        // A null reply is skipped and the current rows stay as they are.
                        if(str!=null){
                            Log.d("数据",str);
                            try {
                                JSONObject jsonObject=new JSONObject(str);
                                String rows=jsonObject.getString("rows");
                                int status1=jsonObject.getInt("status");
                                if(status1==1){
                                    SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
                                    //每次请求返回完整列表，先清空旧数据
                                    waterRate.clear();electricity.clear();waterAmount.clear();electricityAmount.clear();totalWater.clear();totalElectricity.clear();totalAll.clear();payMonth.clear();garbageFee.clear();status.clear();times.clear();eRemark.clear();wRemark.clear();ids.clear();addTime.clear();payStates.clear();
                                    JSONArray jsonArray = new JSONArray(rows);
                                    for(int i=0;i<jsonArray.length();i++){
                                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                        waterRate.add(jsonObject1.getString("WaterRate"));
                                        electricity.add(jsonObject1.getString("Electricity"));
                                        waterAmount.add(jsonObject1.getString("WaterAmount"));
                                        electricityAmount.add(jsonObject1.getString("ElectricityAmount"));
                                        totalWater.add(jsonObject1.getString("TotalWater"));
                                        totalElectricity.add(jsonObject1.getString("TotalElectricity"));
                                        totalAll.add(jsonObject1.getString("TotalAll"));
                                        payMonth.add(jsonObject1.getString("PayMonth"));
                                        garbageFee.add(jsonObject1.getString("GarbageFee"));
                                        status.add(jsonObject1.getInt("Status"));
                                        times.add(jsonObject1.getString("AddTime"));
                                        eRemark.add(jsonObject1.getString("ERemark"));
                                        wRemark.add(jsonObject1.getString("WRemark"));
                                        ids.add(jsonObject1.getString("Id"));
                                        // The AddTime string goes through DateTool.Tool, and the
                                        // result is read as epoch milliseconds for display as
                                        // yyyy-MM-dd. The raw value is kept separately in times
                                        // for the details screen.
                                        addTime.add(format.format(new Date(Long.valueOf(DateTool.Tool(jsonObject1.getString("AddTime"))))));
                                    }
                                    // The adapter is rebuilt from scratch because every parallel
                                    // list was just replaced.
                                    initListView();
                                }else
                                    tv.setVisibility(View.VISIBLE);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 39://删除
                        String str1=(String)msg.obj;
                        if(str1!=null){
                            try {
                                JSONObject jsonObject = new JSONObject(str1);
                                // This local status hides the field of the same name, which is why
                                // the removal line below writes Home_Data.this.status.
                                int status = jsonObject.getInt("status");
                                String msg1=jsonObject.getString("msg");
                                if(status==1){
                                    tv.setVisibility(View.GONE);
                                    // pos was stored when the delete was confirmed. The same index
                                    // is removed from list and from every parallel list. For
                                    // example, deleting row 2 of 5 shifts old rows 3 and 4 to 2
                                    // and 3 in all of them alike.
                                    list.remove(pos);
                                    ids.remove(pos);
                                    waterRate.remove(pos);electricity.remove(pos);waterAmount.remove(pos);electricityAmount.remove(pos);totalWater.remove(pos);totalElectricity.remove(pos);totalAll.remove(pos);payMonth.remove(pos);garbageFee.remove(pos);Home_Data.this.status.remove(pos);times.remove(pos);eRemark.remove(pos);wRemark.remove(pos);addTime.remove(pos);payStates.remove(pos);
                                    simpleAdapter.notifyDataSetChanged();
                                    Toast.makeText(Home_Data.this,msg1,Toast.LENGTH_SHORT).show();
                                    if(list.size()!=0)tv.setVisibility(View.GONE);
                                    else tv.setVisibility(View.VISIBLE);
                                }else{
                                    // A status other than 1 leaves every row in place and only
                                    // shows the tv text.
                                    tv.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 71:
                        String message1=(String)msg.obj;
                        if(message1!=null){
                            try {
                                JSONObject jsonObject = new JSONObject(message1);
                                int status = jsonObject.getInt("status");
                                if(status==1){
                                    String rows=jsonObject.getString("rows");
                                    JSONArray array = new JSONArray(rows);
                                    // Only the first row of the reply is read. Its QueryBegin and
                                    // QueryEnd become the window that the menu action checks.
                                    JSONObject object = array.optJSONObject(0);
                                    queryBegin=object.getString("QueryBegin");
                                    queryEnd=object.getString("QueryEnd");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }
        }
    };
    /**
     * initListView sets this to false when a load returns no rows. The menu action then passes fl
     * as "flag" instead of "ss".
     */
    private boolean hasRecords=true;
    /**
     * Holds the row index of the record whose delete request is in flight. It is written before
     * the request thread starts and read later by case 39.
     */
    private int pos;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_data);
        setTitle("资料报送");
        ExitApp.getInstance().addActivity(this);
        tv=(TextView)findViewById(R.id.tv);
        // The empty-state text stays hidden until a load result turns out to have no rows.
        tv.setVisibility(View.GONE);
        ptrl=(PullToRefreshLayout)findViewById(R.id.refresh_view_7);
        ptrl.setOnPullListener(new MyPullListener());
        try {
            // If a GIF fails to load, the error is only logged and the screen still opens.
            ptrl.setGifRefreshView(new GifDrawable(getResources(), R.drawable.anim));
            ptrl.setGifLoadmoreView(new GifDrawable(getResources(), R.drawable.anim));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        listView=(ListView)findViewById(R.id.listview_7);
        // The lists must exist before the threads below start, because the handler clears and
        // fills them when a reply arrives.
        waterRate=new ArrayList<String>();
        electricity=new ArrayList<String>();
        waterAmount=new ArrayList<String>();
        electricityAmount=new ArrayList<String>();
        totalWater=new ArrayList<String>();
        totalElectricity=new ArrayList<String>();
        totalAll=new ArrayList<String>();
        payMonth=new ArrayList<String>();
        garbageFee=new ArrayList<>();
        addTime=new ArrayList<String>();
        status=new ArrayList<Integer>();
        payStates=new ArrayList<String>();
        times=new ArrayList<String>();
        wRemark=new ArrayList<String>();
        eRemark=new ArrayList<String>();
        ids=new ArrayList<String>();
        // Makes the first list request with page 1, size 10 and empty begin and end parameters.
        // ckCode is Md5.encryption of the action name.
        new Thread(){
            @Override
            public void run() {
                Looper.prepare();
                String httpUrl = getResources().getString(R.string.http);
                String url=httpUrl+"/HoldAction/GetWaterElect?ckCode="+Md5.encryption("GetWaterElect")+"&key="+getKey()+"&page="+page+"&size="+size+"&begin=&end=";
                String str = GetTool.Tool(url);
                Message message= Message.obtain();
                message.what=70;
                message.obj=str;
                handler.sendMessage(message);
            }
        }.start();
        // Requests the filing window. The two threads run independently, so either reply may reach
        // the handler first.
        new Thread(){
            @Override
            public void run() {
                Looper.prepare();
                String httpUrl = getResources().getString(R.string.http);
                String url=httpUrl+"/HoldAction/Getwaterfee?key="+getKey()+"&Id=&ckCode="+Md5.encryption("Getwaterfee");
                String str = GetTool.Tool(url);
                Log.d("地址",url);
                Message message = Message.obtain();
                message.obj=str;
                message.what=71;
                handler.sendMessage(message);
            }
        }.start();
    }

    /**
     * Builds the display rows from the parallel lists, mapping Status 0 to the unpaid label and
     * any other value to the paid label. It appends to payStates, which the handler clears before
     * each rebuild, so payStates keeps one entry per row.
     */
    private void initListView(){
        String payState=null;
        list=new ArrayList<Map<String, Object>>();
        for(int i=0;i<waterAmount.size();i++){
            Map<String ,Object> maps = new HashMap<String,Object>();
            maps.put("b",addTime.get(i));
            maps.put("c",waterAmount.get(i));
            maps.put("d",electricityAmount.get(i));
            if(status.get(i)==0){
                payState="待缴费";
            }else payState="已缴费";
            payStates.add(payState);
            maps.put("e",payState);
            list.add(maps);
        }
        // With no rows, hasRecords goes false and the empty-state text is shown.
        if(list.size()==0){
            hasRecords=false;
            tv.setVisibility(View.VISIBLE);
        }else tv.setVisibility(View.GONE);
        // The keys b, c, d and e fill four views in order: the formatted date, the water amount,
        // the electricity amount and the pay-state label.
        simpleAdapter = new SimpleAdapter(Home_Data.this,list,R.layout.data_item,new String[]{"b","c","d","e"},new int[]{R.id.data_iv_3,R.id.data_iv_1,R.id.data_iv_2,R.id.data_iv_4});
        listView.setAdapter(simpleAdapter);
        // A tap passes every field of row i to Data_Details. The extras "strs" and "str" both
        // carry the same pay-state label.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(Home_Data.this,Data_Details.class);
                intent.putExtra("WaterAmount",waterAmount.get(i));
                intent.putExtra("ElectricityAmount",electricityAmount.get(i));
                intent.putExtra("WaterRate",waterRate.get(i));
                intent.putExtra("Electricity",electricity.get(i));
                intent.putExtra("TotalWater",totalWater.get(i));
                intent.putExtra("TotalElectricity",totalElectricity.get(i));
                intent.putExtra("GarbageFee",garbageFee.get(i));
                intent.putExtra("TotalAll",totalAll.get(i));
                intent.putExtra("PayMonth",payMonth.get(i));
                intent.putExtra("AddTime",times.get(i));
                intent.putExtra("strs",payStates.get(i));
                intent.putExtra("WRemark",wRemark.get(i));
                intent.putExtra("ERemark",eRemark.get(i));
                intent.putExtra("id",ids.get(i));
                intent.putExtra("str",payStates.get(i));
                startActivity(intent);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // Only rows with the unpaid label can be deleted, after a confirm dialog. Any
                // other row just gets a toast naming its state.
                if(payStates.get(i).equals("待缴费")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(Home_Data.this);
                    builder.setTitle("警告!");
                    builder.setMessage("确定要删除吗？");
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i1) {
                            String delUrl=getResources().getString(R.string.http)+"/HoldAction/delWaterElect";
                            // The delete request sends the record's Id as its key parameter, not
                            // the value from getKey().
                            String pars="ckCode="+Md5.encryption("delWaterElect")+"&key="+ids.get(i);
                            // pos has to be set before the thread starts, because the handler
                            // reads it later on the main thread to choose which row to remove.
                            pos=i;
                            new DelrepairThread(delUrl,pars,handler).start();
                        }
                    });
                    builder.show();
                }else{
                    Toast.makeText(Home_Data.this,payStates.get(i)+",无法删除!",Toast.LENGTH_SHORT).show();
                }
                // Returning true consumes the long press, so the item click does not also open the
                // details screen.
                return true;
            }
        });
    }
    @Override
    public String getKey() {
        // Creates a new MainActivity just to call its getKey. The list and window request URLs
        // take their key from here.
        return new MainActivity().getKey();
    }

    @Override
    public void toast(Context context, String str){

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.data,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch(item.getItemId()){
            // Filing is allowed only when the current time lies within begin and end, both ends
            // included. If queryEnd is still null, end stays 0, the end check fails and the dialog
            // appears. If queryBegin is null, begin is 0 and that side passes.
            case R.id.my:
                long time=System.currentTimeMillis();
                SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
                long begin=0L,end=0L;
                try {
                    if(queryBegin!=null)begin=sdf.parse(queryBegin).getTime();
                    if(queryEnd!=null)end=sdf.parse(queryEnd).getTime();
                    if(begin<=time && end>=time){
                        String flag;
                        if(!hasRecords){
                            flag="flag";
                        }else flag="ss";
                        Intent intent=new Intent(Home_Data.this,Data_.class);
                                // Passes the remarks of the last row, or a single space when there
                                // are no rows.
                                if(wRemark.size()!=0)intent.putExtra("WRemark",wRemark.get(wRemark.size()-1));
                                else intent.putExtra("WRemark"," ");
                                if(eRemark.size()!=0)intent.putExtra("ERemark",eRemark.get(wRemark.size()-1));
                                else intent.putExtra("ERemark"," ");
                                intent.putExtra("fl",flag);
                        startActivity(intent);
                        // finish() takes this list screen off the back stack once the filing
                        // screen has been started.
                        finish();
                    }else{
                        new DialogTool(Home_Data.this,"当前时间段无法报送!",null).display();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Each pull callback waits 5 seconds, raises size by 7 and re-requests page 1, and the handler
     * then replaces all rows. The finish call reports success right after the thread starts,
     * before any reply has arrived.
     */
    public class MyPullListener implements PullToRefreshLayout.OnPullListener{
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            // This Handler binds to the Looper of the thread running the callback, so the delayed
            // message runs there 5000 ms later.
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    size=size+7;
                    new Thread(){
                        @Override
                        public void run() {
                            Looper.prepare();
                            String httpUrl = getResources().getString(R.string.http);
                            String url=httpUrl+"/HoldAction/GetWaterElect?ckCode="+Md5.encryption("GetWaterElect")+"&key="+getKey()+"&page="+page+"&size="+size+"&begin=&end=";
                            String str = GetTool.Tool(url);
                            Message message= Message.obtain();
                            message.what=70;
                            message.obj=str;
                            handler.sendMessage(message);
                        }
                    }.start();
                    pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                }
            }.sendEmptyMessageDelayed(0, 5000);
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            // Load-more works the same as refresh: it widens size instead of moving page, so the
            // whole list reloads with 7 more rows allowed.
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    size=size+7;
                    new Thread(){
                        @Override
                        public void run() {
                            Looper.prepare();
                            String httpUrl = getResources().getString(R.string.http);
                            String url=httpUrl+"/HoldAction/GetWaterElect?ckCode="+Md5.encryption("GetWaterElect")+"&key="+getKey()+"&page="+page+"&size="+size+"&begin=&end=";
                            String str = GetTool.Tool(url);
                            Message message= Message.obtain();
                            message.what=70;
                            message.obj=str;
                            handler.sendMessage(message);
                        }
                    }.start();
                    pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                }
            }.sendEmptyMessageDelayed(0, 5000);
        }
    }
}
