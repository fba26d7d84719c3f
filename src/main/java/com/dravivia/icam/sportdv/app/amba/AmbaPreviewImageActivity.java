/*
 * Shows a swipeable full-screen pager of camera image entries passed in through the "datas" and
 * "pos" extras, and lets the user share, delete or download the current one. When a page's local
 * preview file is missing, the activity sends command 261 through the shared camera connection;
 * the handler reads the reply's rval and, on 0, starts a 1285 download, then reacts to the
 * complete (10001), failed (10002) and progress (10003) messages. The isDownloading and
 * shareAfterDownload flags choose whether that transfer writes the preview path or the target
 * path, and whether the share panel opens afterwards. Deletion and finished downloads are
 * broadcast to the history list activity.
 */
package com.dravivia.icam.sportdv.app.amba;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.activity.MainFragActivity;
import com.dravivia.icam.sportdv.app.amba.adapter.AmbaHistoryPreviewImageAdapter;
import com.dravivia.icam.sportdv.app.amba.base.BaseActivity;
import com.dravivia.icam.sportdv.app.amba.entity.AmbaDownloadInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on the action buttons and the share panel through onClick.
 */
public class AmbaPreviewImageActivity extends BaseActivity implements View.OnClickListener{
	
	private ViewPager previewPager;
	private AmbaHistoryPreviewImageAdapter previewAdapter;
	private List<AmbaDownloadInfo> downloadInfos;
	/**
	 * Index into downloadInfos of the page on screen; showPage reads it rather than its argument,
	 * so callers set it first.
	 */
	private int currentPosition;
	/**
	 * Entry of the page on screen; every download, share and delete acts on it.
	 */
	private AmbaDownloadInfo currentInfo;
	/**
	 * Found by the view tag "image" plus the position, so it depends on the adapter tagging its
	 * pages that way.
	 */
	private ImageView currentImageView;
	private ImageButton backButton;
	private TextView indicatorText;
	/**
	 * Blocking spinner created and shown in onCreate, hidden once a preview is decoded or a
	 * download fails.
	 */
	private Dialog processingDialog;
	
	/**
	 * Shared camera connection from AmbaCameraConnection.getInstance(); it replies to this
	 * activity by sending messages to handler.
	 */
	AmbaCameraConnection requestManager;
	
	/**
	 * 分享 删除 下载按钮
	 */
	private ImageButton shareButton,deleteButton,downloadButton;
	/**
	 * 分享页面
	 */
	RelativeLayout shareView;
	TextView shareToQqView,shareToOtherView;
	/**
	 * 分享 删除 下载按钮区域
	 */
	LinearLayout actionLayout;
	/**
	 * 删除dialog
	 */
	Dialog deleteDialog;
	/**
	 * 下载确认框
	 */
	Dialog downloadConfirmDialog;
	/**
	 * 下载进度条对话框
	 */
	private Dialog downloadDialog;
	ProgressBar downloadProgressBar;
	TextView downloadProgressText;
	
	private Bundle shareParams;
	private Tencent qqShare;
	
	/**
	 * Runs on the main thread and drives the download chain: the reply to command 261 arrives
	 * first, and only when its rval is 0 is the 1285 file transfer requested; the transfer then
	 * reports through 10001, 10002 and 10003.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 261:
				// getRval gives -1 when the reply has no readable "rval", so a malformed reply
				// counts as a failure.
				int rval=getRval((JSONObject)msg.obj);
				if(rval==0){
					/**
					 * 命令执行成功，开始下载文件
					 */
						if(isDownloading){
						// The camera path prefix "C:" is rewritten to "/tmp/SD0" before the
						// request, and the file is written to the phone copy path when the user
						// asked to download or share.
						requestManager.sendDownloadCommand(handler, 1285,
								currentInfo.getFilePath().replace("C:","/tmp/SD0"), null, currentInfo.getTargetPath(), 0, 0);
					}else{
						// Otherwise the same remote file is fetched only as a preview into the
						// preview path.
						requestManager.sendDownloadCommand(handler, 1285,
								currentInfo.getFilePath().replace("C:","/tmp/SD0"), null, currentInfo.getPreviewPath(), 0, 0);
					}
				}else{
					onDownloadFailed();
				}
				break;
				
			case 10001:
				onDownloadComplete();
				break;
				
			case 10002:
				onDownloadFailed();
				break;
				
			case 10003:
				updateDownloadProgress(msg);
				break;
			}
		};
	};
	
	/**
	 * Rebuilds the adapter over downloadInfos, shows the page, and loads its image either from the
	 * local preview or by fetching it first. Example: with 5 entries and position 2 the indicator
	 * reads "3/5".
	 */
	private void showPage(int position){
		previewAdapter=new AmbaHistoryPreviewImageAdapter(AmbaPreviewImageActivity.this, downloadInfos);
		previewPager.setAdapter(previewAdapter);
		previewPager.setCurrentItem(position);
		
		indicatorText.setText((position+1)+"/"+downloadInfos.size());
		currentInfo=downloadInfos.get(currentPosition);
		String filePath=currentInfo.getPreviewPath();
		File file=new File(filePath);
		// A missing preview starts the 261 then 1285 chain; onDownloadComplete then decodes it
		// because isDownloading is false.
		if(!file.exists()){
			requestManager.sendCommandWithType(handler, 261,AmbaUtils.getWifiIpAddress(AmbaPreviewImageActivity.this),"TCP");
		}else{
			// The one second delay gives the pager time to create the page view, so the tagged
			// ImageView can be found.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(processingDialog.isShowing()){
						processingDialog.dismiss();
					}
					currentImageView=(ImageView)previewPager.findViewWithTag("image"+currentPosition);
					loadCurrentImage();
				}
			}, 1000);
		}
		
		// Each call adds a new listener, so showDeleteDialog clears the old ones before calling
		// this again.
		previewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentPosition=position;
				indicatorText.setText((currentPosition+1)+"/"+downloadInfos.size());
				currentInfo=downloadInfos.get(position);
				String filePath=currentInfo.getPreviewPath();
				File file=new File(filePath);
				if(!file.exists()){
					processingDialog.show();
					requestManager.sendCommandWithType(handler, 261,AmbaUtils.getWifiIpAddress(AmbaPreviewImageActivity.this),"TCP");
				}else{
					currentImageView=(ImageView)previewPager.findViewWithTag("image"+position);
					loadCurrentImage();
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}
	
	/**
	 * Callback for the QQ share calls; every result is ignored.
	 */
	class ShareListener implements IUiListener{
		@Override
		public void onComplete(Object response) {}
		@Override
		public void onError(UiError error) {}
		@Override
		public void onCancel() {}
	}
	
	/**
	 * 是否为下载到手机的操作
	 */
	boolean isDownloading=false;
	ShareListener shareListener=new ShareListener();
	
	/**
	 * Updates the bar only for phone downloads, never for preview fetches. Example: a 10485760
	 * byte file with 5242880 bytes received gives 50%, size 10M and remaining (10 - 5) / 2 = 2
	 * seconds, assuming about 2 MB per second.
	 */
	private void updateDownloadProgress(Message msg) {
		if(msg.obj!=null && isDownloading){
			/*更新进度条*/
			long downloadSize = (Long) msg.obj;
			// 100 is multiplied by the long byte count before dividing, so the percentage is not
			// rounded down to 0.
			int progressValue = (int) (100 * downloadSize / currentInfo.getFileSize());
			downloadProgressBar.setProgress(progressValue);
			
			int fileSize=(int) (currentInfo.getFileSize()/1024d/1024d);
			int remainTime=(fileSize-(int) (downloadSize/1024/1024d))/2;
			
			String progressHint=this.getResources().getString(R.string.ws_download_pro)+" "+progressValue+"%"+"\n";
			progressHint+=this.getResources().getString(R.string.ws_before_download_size)+" "+fileSize+"M"+"\n";
			progressHint+=this.getResources().getString(R.string.ws_download_time)+" "+remainTime+this.getResources().getString(R.string.ws_download_second);
			downloadProgressText.setText(progressHint);
			
		}
	}
	
	/**
	 * Set when Share is pressed but no phone copy exists yet, so the share panel opens once the
	 * download completes.
	 */
	boolean shareAfterDownload=false;
	
	/**
	 * A phone download asks the media scanner to index the file, marks the entry downloaded, and
	 * tells the history list which position finished. A preview fetch instead decodes the fresh
	 * preview into the page.
	 */
	private void onDownloadComplete() {
		if(isDownloading){
			isDownloading=false;
			Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			scanIntent.setData(Uri.fromFile(new File(downloadInfos.get(currentPosition).getTargetPath())));
			sendBroadcast(scanIntent);
			
			// Both the list element and currentInfo are marked, because currentInfo may be a
			// different object after a page change.
			downloadInfos.get(currentPosition).setDownloaded(true);
			currentInfo.setDownloaded(true);
			
			Intent intent=new Intent();
			intent.setAction(AmbaHistoryMediaForWeiShiActivity.downloadFileAction);
			intent.putExtra(AmbaHistoryMediaForWeiShiActivity.downloadFileExtra, currentPosition);
			sendBroadcast(intent);
			
			if(downloadDialog!=null){
				if(downloadDialog.isShowing()){
					downloadDialog.dismiss();
				}
			}
			
			if(shareAfterDownload){
				shareView.setVisibility(View.VISIBLE);
				shareAfterDownload=false;
			}
		}else{
			// The view is looked up again because the page may have been created after the fetch
			// began.
			currentImageView=(ImageView)previewPager.findViewWithTag("image"+currentPosition);
			loadCurrentImage();
		}
	}
	
	
	private Bitmap currentBitmap;
	
	/**
	 * Decodes a scaled bitmap off the main thread, then posts the result to handler, because views
	 * may only be touched on the main thread.
	 */
	private void loadCurrentImage(){
		
		new Thread(){
			public void run() {
				super.run();
				currentBitmap=AmbaUtils.decodeSampledBitmap(currentInfo.getPreviewPath());
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						// If decoding gives null the old image stays, but the spinner is still
						// hidden.
						if(currentBitmap!=null){
							currentImageView.setImageBitmap(currentBitmap);
						}
						if(processingDialog.isShowing()){
							processingDialog.dismiss();
						}
					}
				});
				
			};
		}.start();
			
	}
	
	/**
	 * Clears both flags so the next action starts fresh, closes any open dialog and shows a toast.
	 */
	private void onDownloadFailed() {
		isDownloading=false;
		shareAfterDownload=false;
		if(downloadDialog!=null && downloadDialog.isShowing()){
			downloadDialog.dismiss();
		}
		if(processingDialog.isShowing()){
			processingDialog.dismiss();
		}
		Toast.makeText(this, R.string.download_fail_str, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Builds the progress dialog and then starts the chain by sending command 261. The key
	 * listener returns true for every key, including Back, so the dialog cannot be closed during
	 * the transfer.
	 */
	private void showDownloadDialog(){
		downloadDialog = new Dialog(this, R.style.amba_download_dialog);
		View progressView = LayoutInflater.from(this).inflate(R.layout.amba_weishi_player_download_dialog, null);
		downloadDialog.setContentView(progressView);
		downloadProgressBar = (ProgressBar) progressView.findViewById(R.id.amba_history_download_item_pro);
		downloadProgressText = (TextView) progressView.findViewById(R.id.amba_history_download_item_protv);
		downloadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
				
					return true;

				default:
					break;
				}
				return true;
			}
		});
		downloadDialog.setCanceledOnTouchOutside(false);
		downloadDialog.show();
		
		requestManager.sendCommandWithType(handler, 261,AmbaUtils.getWifiIpAddress(AmbaPreviewImageActivity.this),"TCP");
	}

	/**
	 * Returns the "rval" field, or -1 when it is absent or not an int.
	 */
	public int getRval(JSONObject jo) {
		int rval = -1;
		if (jo.has("rval")) {
			try {
				rval = jo.getInt("rval");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rval;
	}
	
	/**
	 * Hands the phone copy at the target path to the system chooser, so the file must already
	 * exist there.
	 */
	public void shareImage(){
		Uri uri = Uri.fromFile(new File(currentInfo.getTargetPath()));
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent.setType("image/*");
		startActivity(Intent.createChooser(shareIntent,getResources().getString(R.string.ws_history_share_to)));
	}
	
	/**
	 * Posts a Qzone publish of the given local paths on the main thread, with results going to
	 * shareListener.
	 */
	private void shareToQzone(ArrayList<String> imageUri) {
		qqShare = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		shareParams=new Bundle();
		shareParams.putInt("req_type", 3);
		shareParams.putString("summary", this.getResources().getString(R.string.ws_history_share_qzone_content));
		shareParams.putStringArrayList("imageUrl", imageUri);
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				qqShare.publishToQzone(AmbaPreviewImageActivity.this, shareParams, shareListener);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes every activity result to the Tencent SDK; for request 10100 with one of the three
		// listed result codes the data is also handed to handleResultData.
		Tencent.onActivityResultData(requestCode, resultCode, data, shareListener);
		if (requestCode == 10100
				&& (resultCode == 10103 || resultCode == 10104 || resultCode == 11103)) {
			Tencent.handleResultData(data, shareListener);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A tap on the dimmed share panel hides it.
		case R.id.share_view:
			if(shareView.getVisibility()==View.VISIBLE){
				shareView.setVisibility(View.GONE);
			}
			break;
		case R.id.amba_histroy_share:
			shareAfterDownload=false;
			File file = new File(currentInfo.getTargetPath());
			// A non-empty phone copy lets the panel open at once; otherwise a download is
			// confirmed first and shareAfterDownload opens the panel afterwards.
			if(file.exists()&&file.length()>0){
				shareView.setVisibility(View.VISIBLE);
			}else{
				isDownloading=true;
				shareAfterDownload=true;
				showDownloadConfirmDialog();
			}
			break;
		case R.id.amba_histroy_delete:
			showDeleteDialog();
			break;
		// Setting isDownloading before the dialog makes the later 1285 transfer write to the
		// target path instead of the preview path.
		case R.id.amba_histroy_download:
			isDownloading=true;
			showDownloadConfirmDialog();
			break;
		case R.id.share_to_qq_weishi:
			String filePath=currentInfo.getTargetPath();
			ArrayList<String> uri=new ArrayList<String>();
			uri.add(filePath);
			shareToQzone(uri);
			shareView.setVisibility(View.GONE);
			break;
		case R.id.share_to_other:
			shareImage();
			shareView.setVisibility(View.GONE);
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps the screen on while images load and transfers run.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.amba_history_preview_image);
		
		previewPager=(ViewPager) findViewById(R.id.amba_history_preview_img_vp);
		backButton=(ImageButton) findViewById(R.id.amba_history_preview_img_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		indicatorText=(TextView) findViewById(R.id.amba_history_preview_indicator);
		
		requestManager=AmbaCameraConnection.getInstance();
		
		shareButton=(ImageButton) findViewById(R.id.amba_histroy_share);
		shareButton.setOnClickListener(this);
		
		deleteButton=(ImageButton) findViewById(R.id.amba_histroy_delete);
		deleteButton.setOnClickListener(this);
		
		downloadButton=(ImageButton) findViewById(R.id.amba_histroy_download);
		downloadButton.setOnClickListener(this);
		
		shareView=(RelativeLayout) findViewById(R.id.share_view);
		shareView.setOnClickListener(this);
		
		shareToQqView=(TextView) findViewById(R.id.share_to_qq_weishi);
		shareToQqView.setOnClickListener(this);
		
		shareToOtherView=(TextView) findViewById(R.id.share_to_other);
		shareToOtherView.setOnClickListener(this);
		
		actionLayout=(LinearLayout) findViewById(R.id.amba_histroy_action_rl);
		
		View processView = LayoutInflater.from(this).inflate(R.layout.amba_processing_dialog, null);
		processingDialog=new Dialog(this, R.style.amba_download_dialog);
		processingDialog.setContentView(processView);
		processingDialog.setCanceledOnTouchOutside(false);
		processingDialog.setCancelable(false);
		// The spinner shows until showPage loads the first image.
		processingDialog.show();
		
		Intent intent=this.getIntent();
		// Without the "datas" extra downloadInfos stays null, so the extra is needed for showPage
		// to work.
		if(intent != null && intent.hasExtra("datas")){
			downloadInfos=getIntent().getParcelableArrayListExtra("datas");
			currentPosition=getIntent().getIntExtra("pos", 0);
		}
		showPage(currentPosition);
		
	}

	/**
	 * The confirm button broadcasts the current entry to the history list, then removes it here
	 * after 300 ms. Example: with 3 entries, deleting index 2 leaves 2 and shows index min(2, 1) =
	 * 1; deleting the last entry closes the activity.
	 */
	public void showDeleteDialog(){
		deleteDialog = new Dialog(this, R.style.amba_download_dialog);
		deleteDialog.setCancelable(false);
		RelativeLayout dialogView = (RelativeLayout) LayoutInflater
				.from(this).inflate(R.layout.dialog_before_delete, null);
		deleteDialog.setContentView(dialogView);
		
		TextView contentView=(TextView) dialogView.findViewById(R.id.amba_weishi_download_title);
		contentView.setText(R.string.ws_before_delete_title);
		final TextView confirmButton = (TextView) dialogView
				.findViewById(R.id.confirm_btn);
		confirmButton.setText(R.string.ws_format_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setAction(AmbaHistoryMediaForWeiShiActivity.deleteChooseFileAction);
				intent.putExtra(AmbaHistoryMediaForWeiShiActivity.deleteFileExtra, currentInfo);
				sendBroadcast(intent);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The index is taken before removal so the next page can be clamped to the
						// new size.
						currentPosition=downloadInfos.indexOf(currentInfo);
						downloadInfos.remove(currentInfo);
						deleteDialog.dismiss();
						if(downloadInfos.size()==0){
							actionLayout.setVisibility(View.INVISIBLE);
							finish();
						}else{
							previewPager.clearOnPageChangeListeners();
							showPage(currentPosition=Math.min(currentPosition, downloadInfos.size()-1));
						}
						Toast.makeText(AmbaPreviewImageActivity.this,R.string.ws_has_delete,Toast.LENGTH_LONG).show();
					}
				}, 300);
			}
		});
		TextView cancleButton = (TextView) dialogView
				.findViewById(R.id.cancel_btn);
		cancleButton.setText(R.string.ws_format_cancel);
		
		cancleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteDialog.dismiss();
			}
		});
		deleteDialog.show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Deletes every file directly inside the temporary image folder when the activity ends;
		// subfolders are not walked.
		File file=new File(MainFragActivity.tmpSaveImageDir + File.separator);
		if(file.exists() && file.isDirectory()){
			File[] files=file.listFiles();
			if(file != null && files.length > 0 ){
				for (int i =0 ;i < files.length;i++) {
					files[i].delete();
				}
			}
		}
	}
	
	/**
	 * Shows the size and estimated time before a download. Example: 31457280 bytes gives 30M and
	 * 30 / 2 = 15 seconds; a size of 0 shows 0M and 0 seconds.
	 */
	public void showDownloadConfirmDialog(){
		
		downloadConfirmDialog = new Dialog(this, R.style.amba_download_dialog);
		downloadConfirmDialog.setCancelable(false);
		RelativeLayout dialogView = (RelativeLayout) LayoutInflater
				.from(this).inflate(R.layout.dialog_before_download, null);
		
		TextView downloadTips=(TextView) dialogView.findViewById(R.id.amba_weishi_download_tips);
		
		double totalSize=currentInfo.getFileSize();
		int fileSize=0;
		if(totalSize!=0){
			fileSize=(int) (totalSize/1024d/1024d);
		}
		String tipsStr=this.getResources().getString(R.string.ws_before_download_size)+" "+fileSize+"M"+"\n";
		tipsStr+=this.getResources().getString(R.string.ws_before_download_time)+" "+fileSize/2+this.getResources().getString(R.string.ws_download_second);

		downloadTips.setText(tipsStr);
		
		downloadConfirmDialog.setContentView(dialogView);
		
		final TextView confirmButton = (TextView) dialogView
				.findViewById(R.id.confirm_btn);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDownloadDialog();
				downloadConfirmDialog.dismiss();
			}
		});
		TextView cancleButton = (TextView) dialogView
				.findViewById(R.id.cancel_btn);
		
		// Cancel clears both flags, so a later preview fetch is not written to the target path.
		cancleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isDownloading=false;
				shareAfterDownload=false;
				downloadConfirmDialog.dismiss();
			}
		});
		downloadConfirmDialog.show();
	}
}
