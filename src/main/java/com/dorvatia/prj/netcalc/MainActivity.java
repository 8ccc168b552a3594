/*
 * Shows per-app network traffic or, where per-UID counters are unsupported, the active connections
 * read through a native interface. onCreate picks the mode, sets up the list adapter, a row popup
 * and a refresh button, and in per-UID mode starts a timer that posts message 0 to the handler so
 * updateData runs on the UI thread. updateData refreshes the totals and title, then either
 * rebuilds and sorts networkStatList directly or starts a native load and posts the polling
 * runnable. That runnable fills connStatList or builds the text for the detail dialog. The lists,
 * sort key and filter flag are static, so every instance in the process shares them.
 */
package com.dorvatia.prj.netcalc;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity {
	private static final String TAG = "NetCalc";
	
	/**
	 * Ids handed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_UNINSTALL_MESSAGE = 1;
	private static final int DIALOG_SHOW_NETWORK_DETAIL = 2;
	private static final int DIALOG_SHOW_NO_UID_STAT_SUPPORT = 3;
	
	private TextView testText;
	private TextView radioSentValueText;
	private TextView radioRecvValueText;
	private TextView wifiSentValueText;
	private TextView wifiRecvValueText;
	private TextView netstatListTitleText;
	private ImageButton refreshBtn;
	
	private         ListView    listView;
	/**
	 * Value written into testText by updateTotalNetworkStat; being static, it keeps climbing
	 * across activity instances in the same process.
	 */
	private static  int         count               = 0;
	private final   ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private EfficientAdapter    eftAdapter;
	private EfficientConnAdapter eftConnAdapter;
	/**
	 * Rows for per-UID mode, rebuilt by getNetStatInfo and read by EfficientAdapter and the row
	 * click handler; static, so it outlives the activity instance that filled it.
	 */
	private static ArrayList<NetworkStatItem> networkStatList       = new ArrayList<NetworkStatItem>();
	/**
	 * Rows for connection mode, filled by the polling runnable and read by EfficientConnAdapter
	 * and by the uninstall action through current_pos.
	 */
	private static ArrayList<ConnStatItem> connStatList        = new ArrayList<ConnStatItem>();
	/**
	 * When false, getNetStatInfo drops packages under /system/app and packages whose name starts
	 * with "android"; flipped by toggleIncludeSysApps.
	 */
	private static boolean      includeSysApps      = false;
	private static JNIInterface JNILibrary          = JNIInterface.getInstance();
	/**
	 * Set in onCreate; the runnable and onCreateDialog use it, so they rely on onCreate having run
	 * first.
	 */
	private static PackageManager PkgInfoManager = null;

	/**
	 * Position of the last clicked row; -1 means none yet, and the uninstall, kill and detail
	 * actions do nothing while it stays -1.
	 */
	private int current_pos = -1;
	/**
	 * The clicked row's item in per-UID mode. A refresh may re-sort the list while the popup is
	 * open, so the popup actions and the detail dialog use this item, not the position.
	 */
	private NetworkStatItem current_item = null;
	/**
	 * Handoff from the polling runnable to onCreateDialog: set just before
	 * showDialog(DIALOG_SHOW_NETWORK_DETAIL) and cleared right after, so they hold values only
	 * while the dialog is built.
	 */
	private static String networkDetailMsg = "";
	private static PackageInfo networkDetailPkgInfo = null;
	
	/**
	 * Loading dialog shown while the native load runs; null means none is showing, which the
	 * runnable checks so that each one-second poll does not open another.
	 */
	private static ProgressDialog progLoadDetailDialog;
	
	/**
	 * Keys applied by sortNetworkStatList; SORT_BY_CPUTIME and SORT_BY_ACTIVE share one menu item,
	 * chosen by the saved show-active setting.
	 */
	private static enum SortEnumType {SORT_BY_TOTAL, SORT_BY_SENT, SORT_BY_RECV, SORT_BY_NAME, SORT_BY_CPUTIME, SORT_BY_ACTIVE};
	private static SortEnumType sortBy = SortEnumType.SORT_BY_TOTAL;
	/**
	 * Mirrors the saved "isShowActive" preference; EfficientAdapter reads it to show either the
	 * active-state label or the CPU time in each row.
	 */
	private static boolean  IsShowActive = true;
	
	/**
	 * UID whose connections the detail dialog lists; -1 means no detail request, and the runnable
	 * uses this to decide whether to show the loading dialog in per-UID mode.
	 */
	private int clickedUid = -1;
	
	/**
	 * Popup opened by the last row click, kept so each action can dismiss it.
	 */
	private QuickAction current_qa = null;
	private GoogleAnalyticsTracker gtracker;
	
	/**
	 * Created while the activity is built on the UI thread, so its messages run there; message 0
	 * comes from the timer task and triggers updateData.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0 : {
				updateData();
				break;
			}
			}
			super.handleMessage(msg);
		}
	};

	//1초 간격으로 loadData 완료를 확인하기 위한 Thread 실행자.
	private Runnable runnable = new Runnable() {  
	    // Each run checks whether the native load has finished; until doDataLoad returns 1 it
	    // reposts itself one second later, so a single post keeps polling until the data is ready.
	    public void run() {
	    	
	    	//detail 창을 showing중일 때는 로딩창을 더이상 띄우지 않음.
	    	//단, 일반 "refresh" 버튼을 누른 경우에는 로딩창 유지.
	    	if(progLoadDetailDialog == null) {
	    		if(clickedUid != -1 || NetworkStat.supportUidStat == false) {
	    			progLoadDetailDialog = new ProgressDialog(MainActivity.this);
					progLoadDetailDialog.setMessage(getText(R.string.diag_load_connection_detail_msg));
					progLoadDetailDialog.show();
	    		}
			}
	    		    	
            if (JNILibrary.doDataLoad() == 1) {
				JNILibrary.doDataSwap();
				if(NetworkStat.supportUidStat == false) {
					// Connection mode: connStatList is rebuilt from every native entry whose
					// process name resolves to an installed package.
					int LogCount = JNILibrary.GetNetworkCounts();
					
					synchronized(this) {
						connStatList.clear();
					}
					
					int myCounts = 0;
					String procName = "";
					for (int i = 0; i < LogCount; i++) {
						procName = JNILibrary.GetProcessNamebyUID(JNILibrary.GetNetworkUID(i));
						
						// Drops a process suffix so the name can match a package, e.g.
						// "com.foo.app:svc" becomes "com.foo.app".
						if(procName.contains(":"))
							procName = procName.substring(0,procName.indexOf(":"));
						
						// myCounts rises before the package lookup, so the first entry owned by
						// this app is kept and every later one is skipped by the check below.
						if(procName.equalsIgnoreCase(MainActivity.this.getPackageName()))
							myCounts++;
					
						// A name that is not an installed package throws NameNotFoundException,
						// leaves pkgInfo null, and the entry is dropped.
						PackageInfo pkgInfo = null;
						try {
							pkgInfo = PkgInfoManager.getPackageInfo(procName, 0);
						} catch(PackageManager.NameNotFoundException e) {
							
						}
						
						if(pkgInfo != null) {
							//ipv6 to ipv4
							String ipv4LocalStr  = JNILibrary.GetNetworkLocalIP(i);
							ipv4LocalStr  = ipv4LocalStr.replaceFirst("ffff:", "");
							ipv4LocalStr  = ipv4LocalStr.replaceFirst("::", "");
							
							String ipv4RemoteStr  = JNILibrary.GetNetworkRemoteIP(i);
							ipv4RemoteStr  = ipv4RemoteStr.replaceFirst("ffff:", "");
							ipv4RemoteStr  = ipv4RemoteStr.replaceFirst("::", "");
							
							ConnStatItem connStatItem = new ConnStatItem();
							connStatItem.setPkgInfo(pkgInfo);
							connStatItem.setRemoteIp(ipv4RemoteStr);
							connStatItem.setRemotePort(Integer.toString(JNILibrary.GetNetworkRemotePort(i)));
							connStatItem.setState(JNILibrary.GetNetworkStatus(i));
							
							//자신의 process 간 packet은 제외
							if((procName.equalsIgnoreCase(MainActivity.this.getPackageName()) && myCounts > 1)) {
								continue;
							}
							
							synchronized(this) {
								connStatList.add(connStatItem);
							}
						}
					}
					
					// Sorting by package name groups each app's connections together.
					if(connStatList.size() > 0)
						sortConnStatList();
					
					// The adapter reads connStatList directly, so this notification is what
					// redraws the rebuilt rows.
					eftConnAdapter.notifyDataSetChanged();
				}
				else {
					//network detail works.
					networkDetailPkgInfo = current_item.pkgInfo;

					//detail 창 요청 처리
					if(clickedUid != -1) {
						int LogCount = JNILibrary.GetNetworkCounts();
						
						String ipv4LocalStr = "";
						String ipv4RemoteStr = "";
						int myCounts = 0;
						String TextLine = "";
						
						// Builds one line per connection owned by the clicked UID; two matches
						// give two lines, each made of the connect-to text followed by ip:port and
						// a newline.
						for(int i = 0; i < LogCount; i++) {
							if(clickedUid == JNILibrary.GetNetworkUID(i)) {
								myCounts++;
								
								ipv4LocalStr  = JNILibrary.GetNetworkLocalIP(i);
								ipv4LocalStr  = ipv4LocalStr.replaceFirst("ffff:", "");
								ipv4LocalStr  = ipv4LocalStr.replaceFirst("::", "");
								
								ipv4RemoteStr  = JNILibrary.GetNetworkRemoteIP(i);
								ipv4RemoteStr  = ipv4RemoteStr.replaceFirst("ffff:", "");
								ipv4RemoteStr  = ipv4RemoteStr.replaceFirst("::", "");
								
								TextLine +=  getString(R.string.msg_connect_to) + ipv4RemoteStr
								             + ":" + JNILibrary.GetNetworkRemotePort(i) + "\n";
							}
	                    }
						
						if(myCounts == 0)
							TextLine = getString(R.string.msg_no_running_connection);
						
						networkDetailMsg = TextLine;
					}
					else
						networkDetailMsg = getString(R.string.msg_no_running_connection);
					
					// The UID is cleared before showing so a later run without a new request does
					// not reuse it; the message and package are cleared afterwards because
					// onCreateDialog reads them during showDialog.
					clickedUid = -1;
					showDialog(DIALOG_SHOW_NETWORK_DETAIL);
					networkDetailMsg = "";
					networkDetailPkgInfo = null;
				}
				
				if(progLoadDetailDialog != null) {
					progLoadDetailDialog.dismiss();
					progLoadDetailDialog = null;
				}
				
				// Stops the native task and drops any still-queued copy of this runnable, so a
				// second post, e.g. from repeated refreshes, does not keep polling after the load
				// finished.
				JNILibrary.doTaskStop();
				handler.removeCallbacks(runnable);
            }
            else {
            	handler.postDelayed(this,1000);
            }
	    }  
	};
	
	/**
	 * Cancels the repeating alarm; it matches because getPendingIntent builds the same broadcast
	 * intent with request code 0.
	 */
	public void cancelConstantlyUpdate( Context ctxt )
    {
            AlarmManager mgr = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
            
            mgr.cancel( getPendingIntent(ctxt));
    }
	
	/**
	 * Used by both setConstantlyUpdate and cancelConstantlyUpdate, so both get an equal
	 * PendingIntent and AlarmManager.cancel can find the alarm.
	 */
	private PendingIntent getPendingIntent(Context ctxt) {
    	Intent i = new Intent(ctxt, OnAlarmReceiver.class);  
        return PendingIntent.getBroadcast(ctxt, 0, i, 0);
	}
	
	private void setConstantlyUpdate() {
    	// 15분 간격으로 OnAlarmReceiver Alarm 설정
        AlarmManager mgr = (AlarmManager)getSystemService(ALARM_SERVICE);  

        Calendar cal= Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 53);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        
        if (cal.getTimeInMillis() < System.currentTimeMillis())
        {
                cal.add(Calendar.DAY_OF_YEAR, 1 );
        }
        
        // First fires one second from now, then every 15 minutes.
        // RTC_WAKEUP wakes the device for each alarm.
        mgr.setRepeating( AlarmManager.RTC_WAKEUP, 
                        System.currentTimeMillis() + 1*1000,    // 1sec
                        AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                        getPendingIntent(getApplicationContext()));
        
    }
	
	/**
	 * Records that the no-per-UID-stats warning was shown; the flag lives in this activity's
	 * private preferences, so onCreate shows the warning once until app data is cleared.
	 */
	private void SaveUidWarningPref( boolean isDisplayedAlready )
    {
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            
            // 키, 값을 지정한다
            editor.putBoolean( "isDisplayedAlready", isDisplayedAlready );
            // 저장한다
            editor.commit();
    }
    
    /**
     * Returns false when the key was never written, so a first launch counts as not yet warned.
     */
    private boolean LoadUidWarningPref()
    {
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            
            boolean isDisplayedAlready;
            // 키 와 기본 값으로 자료를 받아온다
            isDisplayedAlready = sharedPreferences.getBoolean( "isDisplayedAlready", false );
            
            return isDisplayedAlready;
    }
    
    /**
     * Written by the show_active_or_cpu menu item, which updates IsShowActive at the same time.
     */
    private void SaveIsShowActive( boolean isShowActive )
    {
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            
            // 키, 값을 지정한다
            editor.putBoolean( "isShowActive", isShowActive );
            // 저장한다
            editor.commit();
    }
    
    /**
     * Defaults to true, so rows show the active state until the user switches to CPU time.
     */
    private boolean LoadIsShowActive()
    {
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            
            boolean isShowActive;
            // 키 와 기본 값으로 자료를 받아온다
            isShowActive = sharedPreferences.getBoolean( "isShowActive", true );
            
            return isShowActive;
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.netstat_list);
        
        radioSentValueText = (TextView)findViewById(R.id.network_stat_radio_sent);
        radioRecvValueText = (TextView)findViewById(R.id.network_stat_radio_recv);
        wifiSentValueText = (TextView)findViewById(R.id.network_stat_wifi_sent);
        wifiRecvValueText = (TextView)findViewById(R.id.network_stat_wifi_recv);
        
        netstatListTitleText = (TextView)findViewById(R.id.network_stat_title_text);
        
		testText = (TextView)findViewById(R.id.test);
         
        listView = (ListView)findViewById(R.id.network_stat_listview);
        refreshBtn = (ImageButton)findViewById(R.id.refresh_btn);
        
        PkgInfoManager = getPackageManager();
        IsShowActive = LoadIsShowActive();
        
        // GA Tracker 시작 및 추적 코드 생성
        this.gtracker = GoogleAnalyticsTracker.getInstance();
        gtracker.start("UA-00000000-0", 600, this);
        gtracker.trackPageView("/Main");
        
        // checkUidStat fixes the mode for the whole activity: without per-UID counters the list
        // shows native connections and no timer runs; with them, the per-app list is refreshed by
        // the timer.
        if(NetworkStat.checkUidStat() == false) {
        	if(LoadUidWarningPref() == false) {
        		this.showDialog(DIALOG_SHOW_NO_UID_STAT_SUPPORT);
            	SaveUidWarningPref(true);
            }
        	
        	eftConnAdapter = new EfficientConnAdapter();
        	listView.setAdapter(eftConnAdapter);
        	listView.setItemsCanFocus(true);
        	netstatListTitleText.setText(getText(R.string.network_stat_list_title_list_active_conns));
        }
        else {
        	eftAdapter = new EfficientAdapter();
        	listView.setAdapter(eftAdapter);
        	listView.setItemsCanFocus(true);
        	netstatListTitleText.setText(getText(R.string.network_stat_list_title_not_include_sys));

        	// The task first runs after 1 ms and then every 4500 ms on the Timer's own thread; it
        	// only posts to handler, and onDestroy cancels the timer.
        	timer.scheduleAtFixedRate(task, 1, 4500);
        } 	
        
		//List View 클릭 시 Pop-up Item 처리 콜백 함수 등록.
		final ActionItem uninstallItem = new ActionItem();
		uninstallItem.setTitle(getString(R.string.list_popup_uninstall));
		uninstallItem.setIcon(getResources().getDrawable(R.drawable.uninstall));
		uninstallItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Per-UID mode takes the package from current_item, while connection mode indexes
				// connStatList by position; ACTION_DELETE with a package: URI opens the system
				// uninstall prompt.
				if(current_pos != -1) {
					Util.isNetworkStatUninstallClicked = true;
                    Uri packageURI;
                    
                    if(NetworkStat.supportUidStat) {
                    	packageURI = Uri.fromParts("package", current_item.pkgInfo.packageName, null);
                    	gtracker.trackEvent("NetworkStat", "Click", "netStat-uninstall:" + current_item.pkgInfo.packageName , 0);
                    }
                	else {
                		packageURI = Uri.fromParts("package", connStatList.get(current_pos).pkgInfo.packageName, null);
                		gtracker.trackEvent("NetworkStat", "Click", "Conn-uninstall:" + connStatList.get(current_pos).pkgInfo.packageName , 0);
                	}
                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                    startActivity(uninstallIntent);
                    
                    if(current_qa != null)
                    	current_qa.dismiss();
				}
			}
		});
		
		final ActionItem killItem = new ActionItem();
		killItem.setTitle(getString(R.string.list_popup_kill));
		killItem.setIcon(getResources().getDrawable(R.drawable.kill));
		killItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(current_pos != -1) {
			        // Both modes open the system application-management screen; per-UID mode does
			        // so only when a running process was mapped to the item and shows a toast
			        // otherwise.
			        if(NetworkStat.supportUidStat) {
			        	//procStat 기반 모드일 때, Not running 된 사용자 프로그램에 대해서는 Kill이 동작하지 않음.
			        	ActivityManager.RunningAppProcessInfo runApp = 
			        			current_item.getRunProcInfo();
			        	
			        	if(runApp != null) {
		                    Intent intent = new Intent(Intent.ACTION_MAIN);
				        	intent.setComponent(new ComponentName("com.android.settings",
				        	          "com.android.settings.ManageApplications"));
				        	
		                    MainActivity.this.startActivity(intent);
			        	}
			        	else
		                    Toast.makeText(MainActivity.this, getText(R.string.msg_kill_inactive_proc), Toast.LENGTH_LONG).show();
			        }
			        else {
		                Intent intent = new Intent(Intent.ACTION_MAIN);
			        	intent.setComponent(new ComponentName("com.android.settings",
			        	          "com.android.settings.ManageApplications"));
			        	
		                MainActivity.this.startActivity(intent);
			        }
		            
		            if(current_qa != null)
		            	current_qa.dismiss();
		            
		            gtracker.trackEvent("NetworkStat", "Click", "kill", 0);
				}
			}
		});
		
		final ActionItem connDetailItem = new ActionItem();
		connDetailItem.setTitle(getString(R.string.list_popup_conn_detail));
		connDetailItem.setIcon(getResources().getDrawable(R.drawable.conn_detail));
		connDetailItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(current_qa != null && current_pos != -1) {
					// Records the UID and starts the native load; the runnable then sees
					// clickedUid set, shows the loading dialog and, once loading finishes, builds
					// the detail dialog for this UID.
					clickedUid = current_item.pkgInfo.applicationInfo.uid;
	                JNILibrary.doTaskStart(3);
	                handler.post(runnable);
	                
	                current_qa.dismiss();
	                gtracker.trackEvent("NetworkStat", "Click", "detail", 0);
				}
			}
		});
		
		final ActionItem cancelItem = new ActionItem();
		cancelItem.setTitle(getString(R.string.list_popup_cancel));
		cancelItem.setIcon(getResources().getDrawable(R.drawable.cancel));
		cancelItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(current_qa != null) {
					current_qa.dismiss();
					gtracker.trackEvent("NetworkStat", "Click", "cancel", 0);
				}
			}
		});
		
		//List View click 이벤트 처리
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
	    		
	    		// The position is stored in both modes, but the item is captured only in per-UID
	    		// mode, where the timer may re-sort the list while the popup is open.
	    		current_pos = position;
	    		if(NetworkStat.supportUidStat)
	    			current_item = networkStatList.get(position);
	    		QuickAction qa = new QuickAction(view);
	    		
	    		qa.addActionItem(uninstallItem);
	    		qa.addActionItem(killItem);
	    		
	    		//Process Detail은 procStat 지원 시에만 활성화됨.
	    		if(NetworkStat.supportUidStat)
	    			qa.addActionItem(connDetailItem);
	    		
	    		qa.addActionItem(cancelItem);
	    		qa.setAnimStyle(QuickAction.ANIM_AUTO);

	    		current_qa = qa;
	    		qa.show();
            }
	    });
	    
	    refreshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gtracker.trackEvent("/Main", "Click", "refresh", 0);
					
				// Same refresh path as the timer and the menu, so in connection mode each press
				// starts another native load.
				updateData();
			}
		});

	    /* ADMOB */
	    AdView adView = (AdView) findViewById(R.id.ad);
	    adView.requestFreshAd();
    }
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Schedules a task on the single-thread scheduler that first runs after 3 seconds and then
	 * every 3 seconds, writing the incremented count into testText.
	 */
	public void updateTotalNetworkStat() {
	    Runnable update=new Runnable() {
	        public void run() {
	            testText.setText(Integer.toString(count++));
	        }
	    };

	    scheduler.scheduleAtFixedRate(update, 3, 3, TimeUnit.SECONDS);      
	}
	
	/**
	 * Runs on the Timer's thread, so it only sends message 0 and leaves all view work to handler.
	 */
	protected TimerTask task = new TimerTask() {
		public void run() {
			Message message = new Message();
			message.what = 0;
			handler.sendMessage(message);
		}
	};
	private Timer timer = new Timer();

	
	@Override
	public void onResume() {
		super.onResume();
		
		// Refreshes on every return to the foreground in addition to the timer; in connection mode
		// this starts a native load.
		updateData();
	}
	
	@Override
	public void onPause() {
		super.onPause();	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        // Stops further timer runs so the task no longer posts to this activity's handler.
        timer.cancel();
	}
	
	 @Override
	 public boolean onPrepareOptionsMenu(Menu menu) {
		 // Clearing and re-inflating on every open lets the menu follow includeSysApps: the
		 // include file is used while system apps are hidden and the exclude file while they are
		 // shown.
		 menu.clear();
		 
		 MenuInflater inflater = getMenuInflater();
		 
		 if(NetworkStat.supportUidStat == false) {
			 inflater.inflate(R.menu.main_menu_exit, menu);
		 }
		 else {
			 if(includeSysApps)
				 inflater.inflate(R.menu.main_menu_exclude, menu);
			 else
				 inflater.inflate(R.menu.main_menu_include, menu);
			 
			 // While rows show the active state, the toggle offers CPU time and the sort item
			 // offers active-state sorting; the other way round otherwise.
			 if(LoadIsShowActive()) {
				 menu.findItem(R.id.show_active_or_cpu).setTitle(R.string.menu_show_cpu);
				 menu.findItem(R.id.sort_by_cputime).setTitle(R.string.menu_sort_by_active);
			 }
			 else {
				 menu.findItem(R.id.show_active_or_cpu).setTitle(R.string.menu_show_active);
				 menu.findItem(R.id.sort_by_cputime).setTitle(R.string.menu_sort_by_cputime);
			 }
		 }

		 return super.onPrepareOptionsMenu(menu);
	 }
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case R.id.refresh:
	    		updateData();
	    		gtracker.trackEvent("Menu", "Click", "refresh", 0);
	    		break;
	    	case R.id.exclude_sys:
	    		toggleIncludeSysApps();
	    		gtracker.trackEvent("Menu", "Click", "exclude_sys", 0);
	    		break;
	    	case R.id.include_sys:
	    		toggleIncludeSysApps();
	    		gtracker.trackEvent("Menu", "Click", "include_sys", 0);
	    		break;
	    	case R.id.sort_by_total:
	    		sortBy = SortEnumType.SORT_BY_TOTAL;
	    		gtracker.trackEvent("Menu", "Click", "sort_by_total", 0);
	    		updateData();
	    		break;
	    	case R.id.sort_by_sent:
	    		sortBy = SortEnumType.SORT_BY_SENT;
	    		gtracker.trackEvent("Menu", "Click", "sort_by_sent", 0);
	    		updateData();
	    		break;
	    	case R.id.sort_by_recv:
	    		sortBy = SortEnumType.SORT_BY_RECV;
	    		gtracker.trackEvent("Menu", "Click", "sort_by_recv", 0);
	    		updateData();
	    		break;
	    	case R.id.sort_by_name:
	    		sortBy = SortEnumType.SORT_BY_NAME;
	    		gtracker.trackEvent("Menu", "Click", "sort_by_name", 0);
	    		updateData();
	    		break;
	    	case R.id.sort_by_cputime:
	    		// The same item sorts by active state or CPU time, depending on the saved choice
	    		// read at click time.
	    		if(LoadIsShowActive())
	    			sortBy = SortEnumType.SORT_BY_ACTIVE;
	    		else
	    			sortBy = SortEnumType.SORT_BY_CPUTIME;
	    		gtracker.trackEvent("Menu", "Click", "sort_by_cputime", 0);
	    		updateData();
	    		break;
	    	case R.id.show_active_or_cpu:
	    		gtracker.trackEvent("Menu", "Click", "show_active_or_cpu", 0);
	    		// Flips the saved choice and the static mirror together so getView and the menu
	    		// agree.
	    		if(LoadIsShowActive()) {
	    			SaveIsShowActive(false);
	    			IsShowActive = false;
	    		}
	    		else {
	    			SaveIsShowActive(true);
	    			IsShowActive = true;
	    		}
	    		updateData();
	    		break;
	    	case R.id.exit:
	    		finish();
	    		break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	 //Dialog 처리를 위한 콜백 등록
    @Override
    protected Dialog onCreateDialog(int id) {
        // The Activity keeps each dialog after its first creation; both OK handlers call
        // removeDialog so the next showDialog rebuilds it, which the detail dialog needs because
        // its title, icon and text change per request.
        Dialog dialog = null;
        switch (id) {
        case DIALOG_SHOW_NO_UID_STAT_SUPPORT:
        	dialog = new AlertDialog.Builder(MainActivity.this)
                    .setTitle(getString(R.string.app_name))
                    .setIcon(R.drawable.icon)
                    .setMessage(getString(R.string.msg_not_support_app_stat))
                    .setPositiveButton(getString(R.string.ok_btn ), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	removeDialog(DIALOG_SHOW_NO_UID_STAT_SUPPORT);
                        	updateData();
                        }
                    })
                    .create();
        	break;
        case DIALOG_SHOW_NETWORK_DETAIL:
        	Drawable appIcon = null;
        	String appName;
        	
        	// Without a package, the dialog uses this app's own name and icon; a failed lookup
        	// leaves the icon null.
        	if(networkDetailPkgInfo == null) {
        		appName = getString(R.string.app_name);
        		
        		try {
					appIcon = PkgInfoManager.getPackageInfo(MainActivity.this.getPackageName(), 0).applicationInfo.loadIcon(getPackageManager());
				}
				catch (Exception e) {
				}
        	}
        	else {
        		appName = networkDetailPkgInfo.applicationInfo.loadLabel(getPackageManager()).toString();
        		appIcon = networkDetailPkgInfo.applicationInfo.loadIcon(getPackageManager());
        	}
        	
        	dialog = new AlertDialog.Builder(MainActivity.this)
            .setTitle(appName)
            .setIcon(appIcon)
            .setMessage(networkDetailMsg)
            .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	removeDialog(DIALOG_SHOW_NETWORK_DETAIL);
                }
            })
            .create();
        
        break;
        }
        return dialog;
    }
    
    /**
     * Flips the filter and rebuilds at once, so the list and title change without waiting for the
     * timer.
     */
    protected void toggleIncludeSysApps() {
		if(includeSysApps)
			includeSysApps = false;
		else
			includeSysApps = true;
		
		updateData();
    }
    
    /**
     * Refreshes only the four total counters; updateData repeats these same steps before
     * rebuilding the list.
     */
    protected void updateTotalNetworkStatData() {
		radioSentValueText.setText(getText(R.string.network_stat_radio_upload) + NetworkStat.getReadableMobileTx());
		radioRecvValueText.setText(getText(R.string.network_stat_radio_download) + NetworkStat.getReadableMobileRx());
		wifiSentValueText.setText(getText(R.string.network_stat_wifi_upload) + NetworkStat.getReadableWifiTx());
		wifiRecvValueText.setText(getText(R.string.network_stat_wifi_download) + NetworkStat.getReadableWifiRx());
		return;
    }
    
    protected void updateData() {
        radioSentValueText.setText(getText(R.string.network_stat_radio_upload) + NetworkStat.getReadableMobileTx());
		radioRecvValueText.setText(getText(R.string.network_stat_radio_download) + NetworkStat.getReadableMobileRx());
		wifiSentValueText.setText(getText(R.string.network_stat_wifi_upload) + NetworkStat.getReadableWifiTx());
		wifiRecvValueText.setText(getText(R.string.network_stat_wifi_download) + NetworkStat.getReadableWifiRx());
   
		String title = "";
		if(includeSysApps)
			title = getString(R.string.network_stat_list_title_include_sys);
		else
			title = getString(R.string.network_stat_list_title_not_include_sys);
		
		// Title example: with system apps hidden and sortBy SORT_BY_SENT, the title is the
		// not-include text, then " (", the sent label and "):".
		switch(sortBy) {
    	case SORT_BY_TOTAL:
    		title += " (" + getString(R.string.menu_sort_by_total) + "):";
    		break;
    	case SORT_BY_SENT:
    		title += " (" + getString(R.string.menu_sort_by_sent) + "):";
    		break;
    	case SORT_BY_RECV:
    		title += " (" + getString(R.string.menu_sort_by_recv) + "):";
    		break;
    	case SORT_BY_NAME:
    		title += " (" + getString(R.string.menu_sort_by_name) + "):";
    		break;
    	case SORT_BY_CPUTIME:
    		title += " (" + getString(R.string.menu_sort_by_cputime) + "):";
    		break;
    	case SORT_BY_ACTIVE:
    		title += " (" + getString(R.string.menu_sort_by_active) + "):";
    		break;
    	}
		netstatListTitleText.setText(title);
		
        // Per-UID mode rebuilds the list synchronously; connection mode starts the native load and
        // leaves the rebuild to the polling runnable.
        if(NetworkStat.supportUidStat) {
        	getNetStatInfo();
        	eftAdapter.notifyDataSetChanged();
        }
        else {
        	JNILibrary.doTaskStart(3);
            handler.post(runnable);
        }
    }
    
	/**
	 * Byte keys subtract each counter's reset reference, so an app that received 5000 bytes
	 * against a reference of 1000 counts as 4000.
	 */
	public void sortNetworkStatList()
	{
		Comparator<NetworkStatItem> comperator = new Comparator<NetworkStatItem>() {
			@Override
			public int compare(NetworkStatItem obj1, NetworkStatItem obj2) {
				// The difference is kept as a long and reduced to its sign, so large byte counts
				// are never truncated to int; the sign is inverted, so totals of 500 against 200
				// give 300, map to -1, and the larger app comes first.
				long result = 0;
		        switch(sortBy) {
		        	case SORT_BY_TOTAL:
		        		result = (obj1.getRxBytes() + obj1.getTxBytes() - obj1.getResetRefTxBytes() - obj1.getResetRefRxBytes()) 
		        				- (obj2.getRxBytes() + obj2.getTxBytes() - obj2.getResetRefRxBytes() - obj2.getResetRefTxBytes());
		        		break;
		        	case SORT_BY_SENT:
		        		result = (obj1.getTxBytes() - obj1.getResetRefTxBytes()) - (obj2.getTxBytes() - obj2.getResetRefTxBytes());
		        		break;
		        	case SORT_BY_RECV:
		        		result = (obj1.getRxBytes() - obj1.getResetRefRxBytes()) - (obj2.getRxBytes() - obj2.getResetRefRxBytes());
		        		break;
		        	case SORT_BY_NAME:
		        		String str1 = obj1.pkgInfo.applicationInfo.loadLabel(getPackageManager()).toString();
		        		String str2 = obj2.pkgInfo.applicationInfo.loadLabel(getPackageManager()).toString();
		        		result = str1.compareToIgnoreCase(str2);
		        		break;
		        	case SORT_BY_CPUTIME:
		        		result = obj1.eclapsedCpuTime - obj2.eclapsedCpuTime;
		        		break;
		        	case SORT_BY_ACTIVE:
		        		// Two different non-null process records compare as 0; a missing record on
		        		// obj1 gives -1, which the inversion turns into 1, so running apps sort
		        		// before stopped ones.
		        		if(obj1.runProcInfo == obj2.runProcInfo)
		        			result = 0;
		        		else if(obj1.runProcInfo == null && obj2.runProcInfo != null)
		        			result = -1;
		        		else if(obj2.runProcInfo == null && obj1.runProcInfo != null)
		        			result = 1;
		        		
		        		break;
	        	}
		        
				return (result > 0) ? -1 : ((result == 0) ? 0 : 1);
			}
        };
        
        Collections.sort(networkStatList, comperator);
	}
	
	/**
	 * Orders connections by package name using case-sensitive String.compareTo, ascending.
	 */
	public void sortConnStatList()
	{
		Comparator<ConnStatItem> comperator = new Comparator<ConnStatItem>() {
			@Override
			public int compare(ConnStatItem obj1, ConnStatItem obj2) {
		        return obj1.getPkgInfo().packageName.compareTo(obj2.getPkgInfo().packageName);
			}
        };
        
        Collections.sort(connStatList, comperator);
	}
	
	/**
	 * Reads per-UID totals for every installed package, including those with disabled components;
	 * packages sharing a UID therefore each show the same counts.
	 */
	protected void getNetStatInfo() {
		networkStatList.clear();
		
        for(PackageInfo pi : getPackageManager().getInstalledPackages(PackageManager.GET_DISABLED_COMPONENTS)) {
			long txBytes = NetworkStat.getUidTxBytes(pi.applicationInfo.uid);
			long rxBytes = NetworkStat.getUidRxBytes(pi.applicationInfo.uid);

			NetworkStatItem networkStatItem = new NetworkStatItem();
			
			networkStatItem.setPkgInfo(pi);
			networkStatItem.setTxBytes(txBytes);
			networkStatItem.setRxBytes(rxBytes);
			networkStatItem.setRunProcInfo(null);

			// Trace: with includeSysApps false, a package under /system/app reaches continue and
			// is skipped, while a user package falls to the else and is added; with it true, every
			// package enters the first branch and is added.
			if(pi.applicationInfo.sourceDir.startsWith("/system/app") || pi.packageName.startsWith("android") || includeSysApps) {
				if(includeSysApps)
					networkStatList.add(networkStatItem);
				else
					continue;
			}
			else
				networkStatList.add(networkStatItem);
        }
        
        //프로세스 정보 조회 후 매핑
        mapRunProcInfo();
        // Process records must be mapped before sorting, because SORT_BY_ACTIVE and
        // SORT_BY_CPUTIME read them.
        if(networkStatList.size() > 0)
        	sortNetworkStatList();
	}
	
	/**
	 * Matches a running process to an item only when the process name equals the package name, so
	 * only a package's main process is found; if two processes share a name, the later one in the
	 * list wins.
	 */
	protected void mapRunProcInfo() {
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);  
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        
        HashMap<String, ActivityManager.RunningAppProcessInfo> runAppMap = new HashMap<String, ActivityManager.RunningAppProcessInfo>();
        
        for(int i = 0; i < runningApps.size(); i++) {
        	runAppMap.put(runningApps.get(i).processName, runningApps.get(i));
        }
        
        for(int i = 0; i < networkStatList.size(); i++) {
        	ActivityManager.RunningAppProcessInfo runningApp = runAppMap.get(networkStatList.get(i).getPkgInfo().packageName);
        	
        	if(runningApp != null) {
        		networkStatList.get(i).setRunProcInfo(runningApp);
        		networkStatList.get(i).eclapsedCpuTime = Util.readProcEclapsedCpuTime(runningApp.pid);
        	}
        }
	}
	
	/**
	 * Backed by the static networkStatList; getCount and getItem read the list directly, so
	 * notifyDataSetChanged after a rebuild is enough to redraw.
	 */
	class EfficientAdapter extends ArrayAdapter {
        public EfficientAdapter() {
            super(MainActivity.this, R.layout.netstat_list_item, networkStatList);
        }
        
        public int getCount() {
        	return networkStatList.size();
        }

        public Object getItem(int position) {
            return networkStatList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	// A recycled row may still show another app's values, so every field and both
        	// visibilities are set on each call.
        	View row = convertView;
            if (row == null)
            	row = getLayoutInflater().inflate(R.layout.netstat_list_item, parent, false);
            
            TextView title = (TextView) row.findViewById(R.id.item_title);
            title.setText(networkStatList.get(position).getPkgInfo().applicationInfo.loadLabel(getPackageManager()));
            
            TextView activeState = (TextView) row.findViewById(R.id.active_state);
            TextView cpuTime = (TextView) row.findViewById(R.id.cpu_time);
            cpuTime.setText(getText(R.string.network_stat_cpu_time) + " " + networkStatList.get(position).eclapsedCpuTime + "ms");
            cpuTime.setTextColor(getResources().getColor(R.color.thistle));//default
            if(networkStatList.get(position).getRunProcInfo() != null) {
            	activeState.setText(getText(R.string.network_stat_active_state));
            	activeState.setTextColor(getResources().getColor(R.color.thistle));
            }
            else {
            	activeState.setText(getText(R.string.network_stat_inactive_state));
            	activeState.setTextColor(getResources().getColor(R.color.light_blue));
            }
           
            //ActiveState or Cpu Time
            if(IsShowActive) {
            	cpuTime.setVisibility(View.GONE);
            	activeState.setVisibility(View.VISIBLE);
            }
            else {
            	cpuTime.setVisibility(View.VISIBLE);
            	activeState.setVisibility(View.GONE);
            }
            
            TextView txText = (TextView) row.findViewById(R.id.tx_stat);
            txText.setText(networkStatList.get(position).getReadableTx() + " " + getText(R.string.network_stat_upload));

            TextView rxText = (TextView) row.findViewById(R.id.rx_stat);
            rxText.setText(networkStatList.get(position).getReadableRx() + " " + getText(R.string.network_stat_download));
            
            ImageView icon = (ImageView) row.findViewById(R.id.item_image);
            Drawable dw = networkStatList.get(position).pkgInfo.applicationInfo.loadIcon(getPackageManager());
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setImageDrawable(dw);
            
            return row;
        }
    }
	
	/**
	 * Reuses the per-app row layout: active_state shows the connection state and rx_stat the
	 * remote ip:port, while tx_stat and cpu_time are not set here.
	 */
	class EfficientConnAdapter extends ArrayAdapter {
        public EfficientConnAdapter() {
            super(MainActivity.this, R.layout.netstat_list_item, connStatList);
        }
        
        public int getCount() {
        	return connStatList.size();
        }

        public Object getItem(int position) {
            return connStatList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	View row = convertView;
            if (row == null)
            	row = getLayoutInflater().inflate(R.layout.netstat_list_item, parent, false);
            
            TextView title = (TextView) row.findViewById(R.id.item_title);
            title.setText(connStatList.get(position).getPkgInfo().applicationInfo.loadLabel(getPackageManager()));
            
            TextView activeState = (TextView) row.findViewById(R.id.active_state);
            activeState.setText(connStatList.get(position).state);
            
            TextView rxText = (TextView) row.findViewById(R.id.rx_stat);
            rxText.setText(connStatList.get(position).getRemoteIp() + ":" + connStatList.get(position).getRemotePort());
            
            ImageView icon = (ImageView) row.findViewById(R.id.item_image);
            Drawable dw = connStatList.get(position).getPkgInfo().applicationInfo.loadIcon(getPackageManager());
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setImageDrawable(dw);
            
            return row;
        }
    }
}
