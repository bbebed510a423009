/*
 * Shows a fixed-size, non-cancelable feedback form, loads its list of problem types from a server,
 * and posts the filled form with an optional picture as a multipart request. The constructor only
 * creates the Dialog. initDialog inflates and sizes it, wires the buttons and starts the type
 * fetch, so setServerId should come before initDialog because the fetch URL reads serverId. Both
 * network calls run on their own threads and report back only through integer codes sent to the
 * handler, which updates views and shows toasts on the handler's thread. The spinner's list keeps
 * a prompt at index 0, so the adapter and the upload shift positions by one.
 */
package com.alterio.feedback;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alterio.autoupdate.AutoUpdate;
import com.alterio.autoupdate.ResourceUtil;
import com.alterio.util.CommonUtils;
import com.alterio.util.FormFile;
import com.alterio.util.SocketHttpRequester;
import com.alterio.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackDialog {
	private Context context;
	private Dialog dialog;
	/**
	 * Index 0 always holds the select-a-type prompt and fetched types are appended after it, so
	 * list position equals adapter position plus one.
	 */
	private List<String> list;
	private MyAdapter<String> adapter;
	private CustomSpinner problemType;
	private ProgressBar progressLoad;
	private TextView progressLoadTip;
	private EditText problemDescribe;
	private EditText senderPhone;
	private EditText senderQQ;
	private ImageView uploadPreview;
	private ImageButton selectUpload;
	private ImageButton sendButton;
	private ImageButton closeButton;
	/**
	 * Stays null until setPicPath is called; while null the form is sent without a picture.
	 */
	private String picPath = null;
	/**
	 * Both paths are relative and get appended to AutoUpdate.config.feedbackUrl; the fetch also
	 * appends a serverId query parameter.
	 */
	private static String requestURL = "submitquestion/user/question_getquestion";
	private static String uploadURL = "submitquestion/user/question_submit";

	public  final static String IMAGE_UNSPECIFIED = "image/*";
	
	private String accountid;
	private String serverId;

	
	/**
	 * 提交举报和留言信息
	 */
	private View.OnClickListener submitButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			// 检查输入信息
			String errorMsg = null;
			// A negative position means the spinner has no selection. The checks run in order and
			// only the first failing one sets errorMsg.
			if (problemType.getSelectedItemPosition() < 0) {
				// 举报类型为空
				errorMsg = context.getString(ResourceUtil.getStringId(context, "l5_feedback_check_select"));
			} else if ("".equals(problemDescribe.getText().toString())) {
				// 问题描述为空
				errorMsg = context.getString(ResourceUtil.getStringId(context, "l5_feedback_check_question"));

			} else if ("".equals(senderPhone.getText().toString())
					&& "".equals(senderQQ.getText().toString())) {
				// 联系方式为空
				errorMsg = context.getString(ResourceUtil.getStringId(context, "l5_feedback_check_link"));
			} else if (CommonUtils.isNotEmpty(senderPhone.getText().toString())
					&& senderPhone.getText().toString().length() != 11) {
				// 手机号非法
				errorMsg = context.getString(ResourceUtil.getStringId(context, "l5_feedback_callphone_check"));
			}
			// 隐藏键盘
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden whether or not validation passed.
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			if (errorMsg != null) {
				Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
			} 
			else {
				// Disabling every input keeps the values fixed while the upload thread reads them;
				// handler code 5 re-enables them, while code 4 closes the dialog instead.
				progressLoad.setVisibility(View.VISIBLE);
				progressLoadTip.setVisibility(View.VISIBLE);
				sendButton.setEnabled(false);
				selectUpload.setEnabled(false);
				problemType.setEnabled(false);
				problemDescribe.setEnabled(false);
				senderPhone.setEnabled(false);
				senderQQ.setEnabled(false);
				
				File file = (picPath == null)?null : new File(picPath);
				// A null file means the post carries no attachment.
				uploadFile(file,AutoUpdate.config.feedbackUrl+uploadURL);
			}
		}
	};
	
	/**
	 * 选择图片
	 */
    private View.OnClickListener uploadPreviewListener = new View.OnClickListener() {
		public void onClick(View v) {
			// 选择图片作为附件
			Intent intent = new Intent(Intent.ACTION_PICK, null);
            // The result goes to the host Activity's onActivityResult with request code 10, which
            // has to hand the path and bitmap back through setPicPath and setPreimageView; context
            // must be an Activity for the cast.
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
            ((Activity)context).startActivityForResult(intent, 10);
		}
	}; 	
	
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that created
	 * this object. Codes: 0 types loaded, 1 fetch failed or server refused, 2 bad JSON, 3 offline,
	 * 4 upload done, 5 upload failed, 6 no feedback URL configured.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String msgStr = null;
			switch (msg.what) {
			case 0:
				// The types are added here, on the thread that the spinner reads the list on. For
				// example "a,b" adds "a" and "b" at indices 1 and 2, after the prompt.
				String[] data = (String[]) msg.obj;
				for (int i = 0; i < data.length; i++) {
					list.add(data[i]);
				}
				adapter.notifyDataSetChanged();
				break;
			case 1:
				msgStr = context.getString(ResourceUtil.getStringId(context, "l5_feedback_select_faile"));
				break;
			case 2:
				msgStr = context.getString(ResourceUtil.getStringId(context, "l5_feedback_json_faile"));
				break;
			case 3:
				msgStr = context.getString(ResourceUtil.getStringId(context, "l5_feedback_net_faile"));
				break;
			case 4:
				progressLoad.setVisibility(View.INVISIBLE);
				progressLoadTip.setVisibility(View.INVISIBLE);
				msgStr = context.getString(ResourceUtil.getStringId(context, "l5_feedback_success"));
				// After success the inputs stay disabled because the dialog closes.
				myDialogCancel();
				break;
			case 5:
				progressLoad.setVisibility(View.INVISIBLE);
				progressLoadTip.setVisibility(View.INVISIBLE);
				sendButton.setEnabled(true);
				selectUpload.setEnabled(true);
				problemType.setEnabled(true);
				problemDescribe.setEnabled(true);
				senderPhone.setEnabled(true);
				senderQQ.setEnabled(true);
				msgStr = context.getString(ResourceUtil.getStringId(context, "l5_feedback_fail"));
				break;
			case 6:
				msgStr = context.getString(ResourceUtil.getStringId(context, "l5_feedback_no_found_url"));
				break;	
			}
			// Code 0 leaves msgStr null, so loading the types shows no toast.
			if (CommonUtils.isNotEmpty(msgStr))
				Toast.makeText(context, msgStr, Toast.LENGTH_SHORT).show();
		}
	};

	public FeedBackDialog(Context ctx) {
		this.context = ctx;
		dialog = new Dialog(ctx, ResourceUtil.getStyleId(ctx, "dialog"));
	}

	public void initDialog() {
		// 获得LayoutInflater实例
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(ResourceUtil.getLayoutId(context, "ddl_feedback"), null);
		// A BitmapDrawable with no bitmap replaces the themed window background, so only the
		// inflated layout is drawn.
		dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
		dialog.setContentView(view);

		Window dialogwindow = dialog.getWindow();
	    WindowManager.LayoutParams lp = dialogwindow.getAttributes();
	    dialogwindow.setGravity(Gravity.TOP|Gravity.LEFT);
	    DisplayMetrics dm = new DisplayMetrics();
	    
	    dialogwindow.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    
	    // Taking the long and short sides makes the placement independent of which dimension the
	    // display reports as width.
	    int longSide = 0;
	    int shortSide = 0;
	    
	    if(dm.widthPixels > dm.heightPixels)
	    	 longSide = dm.widthPixels;
	    else
	    	 longSide = dm.heightPixels;
	    
	    if(dm.heightPixels > dm.widthPixels)
	    	shortSide = dm.widthPixels;
	    else
	    	shortSide = dm.heightPixels;
	    
	    int _width = getPixelByDip(context,580);
	    int _height = getPixelByDip(context,348);
	    // With TOP|LEFT gravity, x and y are offsets from the top-left corner, so these centre the
	    // window with its long side horizontal. Example at density 2 on 1920x1080: size 1160x696,
	    // x = (1920-1160)/2 = 380, y = (1080-696)/2 = 192. A screen smaller than the dialog gives
	    // a negative offset.
	    lp.x = (longSide - _width)/2;
	    lp.y = (shortSide - _height)/2;
	    lp.width = _width;
	    lp.height = _height;
	    dialogwindow.setAttributes(lp);
	    // The back key does not dismiss it; the close button and a successful upload close it
	    // through myDialogCancel.
	    dialog.setCancelable(false);
		
		list = new ArrayList<String>();  
        list.add(context.getString(ResourceUtil.getStringId(context, "l5_feedback_check_select")));  
        // The adapter wraps this same list object, so the handler's later list.add calls appear
        // after notifyDataSetChanged.
        adapter = new MyAdapter<String>(context,android.R.layout.simple_spinner_item,list);
        problemType = (CustomSpinner)view.findViewById(ResourceUtil.getId(context, "change_problem_type"));
        problemType.setAdapter(adapter); 
        adapter.notifyDataSetChanged();
		
        progressLoad = (ProgressBar) view.findViewById(ResourceUtil.getId(context, "patch_progress_load"));
		progressLoadTip = (TextView) view.findViewById(ResourceUtil.getId(context, "patch_progress_tip"));
		problemDescribe = (EditText) view.findViewById(ResourceUtil.getId(context, "change_problem_describe"));
		senderPhone = (EditText) view.findViewById(ResourceUtil.getId(context, "sender_phone"));
		senderQQ = (EditText) view.findViewById(ResourceUtil.getId(context, "sender_qq"));
		uploadPreview = (ImageView) view.findViewById(ResourceUtil.getId(context, "upload_preview"));
		selectUpload = (ImageButton) view.findViewById(ResourceUtil.getId(context, "select_upload"));
		selectUpload.setOnClickListener(uploadPreviewListener);
		sendButton = (ImageButton) view.findViewById(ResourceUtil.getId(context, "send_button"));  
		sendButton.setOnClickListener(submitButtonListener);
		closeButton = (ImageButton) view.findViewById(ResourceUtil.getId(context, "close_button"));
		closeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					myDialogCancel();	
				}
			});
		// Runs last because the handler's code 0 writes into list and adapter, which are assigned
		// above.
		bindProblemTypeData();
		
	}
	
	private void bindProblemTypeData() {
		// An empty feedback URL stops before any network check and reports code 6.
		if (CommonUtils.isEmpty(AutoUpdate.config.feedbackUrl)) {
			handler.sendEmptyMessage(6);
		} else
		if (checkConnectedToNetwork()) {
			new Thread(new Runnable() {
				public void run() {
					// 获取举报列表
					String dataString = Strings
							.stringWithContentsOfURL(AutoUpdate.config.feedbackUrl
									+ requestURL + "?serverId=" + serverId);
					if (CommonUtils.isEmpty(dataString)) {
						handler.sendEmptyMessage(1);
					} else {
						try {
							// org.json's getBoolean throws JSONException when "success" is missing
							// or not a boolean or "true"/"false" string, which lands in code 2.
							JSONObject jsonObj = new JSONObject(dataString);
							boolean success = jsonObj.getBoolean("success");
							if (success) {
								// The server returns types as one comma-separated string.
								String[] data = (jsonObj.getString("message")
										.split(","));
								// An empty message still yields one empty entry, since
								// "".split(",") returns an array holding "".
								handler.sendMessage(handler.obtainMessage(0, data));
							} else {
								handler.sendEmptyMessage(1);
							}
						} catch (JSONException e) {
							// JSON解析失败
							handler.sendEmptyMessage(2);
						}
					}
				}
			}).start();
		} else {
			// 请连接互联网
			handler.sendEmptyMessage(3);
		}
	}
	
	private boolean checkConnectedToNetwork() {
		return CommonUtils.connectedToNetwork(context);
	}
	
	/**
	 * 将反馈信息和图片上传到服务器
	 * 
	 * @param file 图片文件，可为null
	 * @param requestURL 上传地址
	 */
	public void uploadFile(final File file,final String requestURL) {
		// The requestURL parameter shadows the static field of the same name, so the post goes
		// exactly to the address the caller passes. Results come back only as handler codes 4 and
		// 5.
		new Thread(new Runnable() { // 开启线程上传文件
							public void run() {
								Map<String, String> params = new HashMap<String, String>();
								int position = problemType.getSelectedItemPosition();
								// The selected adapter position p is stored at list index p+1, so
								// getItem(p+1) picks the chosen type past the prompt. Example:
								// list [prompt, a, b] with selection 1 gives getItem(2) = "b".
								params.put("question", adapter.getItem(position+1));
								params.put("account", accountid);
								params.put("content", problemDescribe.getText().toString());
								params.put("cellphone", senderPhone.getText().toString());
								params.put("qq", senderQQ.getText().toString());
								params.put("serverId", serverId);
								// The device model, then " Android ", then the OS release string.
								params.put("deviceType", android.os.Build.MODEL + " Android " +android.os.Build.VERSION.RELEASE);
								params.put("pid", context.getPackageName());
								
								FormFile formfile = null;
								if(file != null){
									formfile = new FormFile(file.getName(), file, "image", "multipart/form-data");
								}
								
								try {
									String recvData = SocketHttpRequester.post(requestURL, params, formfile);
									// Success is a plain substring test for "success":"true" with
									// the value quoted; any other reply goes to code 5.
									if(recvData.contains("\"success\":\"true\"")){
										handler.sendEmptyMessage(4);
									} else {
										handler.sendEmptyMessage(5);
									}
								} catch (Exception e) { // 上传失败
									e.printStackTrace();
									handler.sendEmptyMessage(5);
								}
							}
						}).start();
	}
	
		
	/**
	 * Hides the prompt at list index 0: it reports one item fewer than the list and shifts each
	 * position by one when reading it. Only the drop-down rows use the custom layout with a radio
	 * button.
	 */
	private class MyAdapter<T> extends ArrayAdapter<T>{

		private LayoutInflater mInflater;   
        /**
         * Reassigned on every getDropDownView call; the click listener reads the holder from the
         * row's tag instead, so a recycled row acts on its current index.
         */
        private MyAdapter<T>.ViewHolder holder; 
        private class ViewHolder {   
            public TextView txt;   
            public RadioButton radio;  
            public int index;
        }  
		 
		public MyAdapter(Context context, int textViewResourceId, List<T> objects) {
			super(context, textViewResourceId, objects);
			// The context must be an Activity or this cast throws ClassCastException.
			mInflater = (LayoutInflater) ((Activity) context)  
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		}
		 
		 @Override
	     public int getCount()    
	     {    
	         // With only the prompt loaded the count is 0; with [prompt, a, b] it is 2.
	         return list.size()-1;    
	     }    
		 
		@Override
	    public View getDropDownView(int position, View convertView, ViewGroup parent)    
	    {    
	        if (convertView == null) { 
		        //代码加载Layout 
		        convertView = mInflater.inflate(ResourceUtil.getLayoutId(context, "feedback_spinner_item"), null);  
		        holder = new ViewHolder();   
		        holder.txt = (TextView) convertView.findViewById(ResourceUtil.getId(context, "spinner_txt"));
		        holder.radio = (RadioButton) convertView.findViewById(ResourceUtil.getId(context, "spinner_radio"));
		        // Attached once per newly inflated row; recycled rows keep it and get their index
		        // refreshed below.
		        convertView.setOnClickListener(new View.OnClickListener() {

		                @Override
		                public void onClick(View v) {  
		                    // 重新设置按钮  
		                	MyAdapter<T>.ViewHolder vh = (ViewHolder) v.getTag();  

		                	vh.radio.setChecked(true);  
		                	// vh.index is an adapter position, the same scale
		                	// getSelectedItemPosition returns and uploadFile shifts by one.
		                	problemType.setSelection(vh.index);
		                	adapter.notifyDataSetChanged();
		                	problemType.onDetachedFromWindow();
		                }   
		            });
		        convertView.setTag(holder);   
	        }
	        else{
	        	holder = (ViewHolder) convertView.getTag();   
	        }
	        
	        // Drop-down position 0 shows list.get(1), the first real type.
	        holder.txt.setText(list.get(position+1));  
	        
	        //设置默认值
	        holder.index = position;
	        // Rows are recycled, so the radio is set explicitly both ways; only the row matching
	        // the spinner's selection is checked.
	        if(problemType.getSelectedItemPosition() == position){
	        	holder.radio.setChecked(true);
	        }else{
	            holder.radio.setChecked(false);
	        }
	        
	        return convertView;  
	    }   
		 
		 @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
			    // With no selection the closed spinner shows list item 0, the prompt; otherwise
			    // item position+1. Example: selection 0 with [prompt, a, b] shows "a".
			    // ArrayAdapter.getView reads getItem, which indexes the list directly, so index 0
			    // is reachable although getCount hides it.
			    int nPos = 0;
			    if(problemType.getSelectedItemPosition() == -1)
			  	  nPos = 0;
			  	else
			  	  nPos = position+1;
	            return super.getView(nPos, convertView, parent);    
	     }    
	        
			 
		 
	}
	
	
	/***
	 * 根据手机的分辨率从 dip 的单位 转成为 px
	 */
	public static int getPixelByDip(Context context, int pix) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel for positive values: 10 dip at
		// density 1.75 is 17.5, plus 0.5 gives 18.
		return (int) (pix * scale + 0.5f);
	}
	
	/**
	 * 设置举报图片路径
	 * 
	 * @param picPath
	 */
	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}
	
	/**
	 * 设置举报图片预览
	 * 
	 * @param bm
	 */
	public void setPreimageView(Bitmap bm) {
		// initDialog must have run, since uploadPreview is assigned only there.
		uploadPreview.setImageBitmap(bm);
	}
	
	/**
	 * 显示举报窗口
	 */
	public void myDialogShow() {
		// initDialog must run first, or the dialog has no content view.
		dialog.show();
	}
	
	/**
	 * 关闭举报窗口
	 */
	public void myDialogCancel() {
		dialog.cancel();
	}
	
	/**
	 * 设置账户ID
	 */
	public void setAccountid(String accountid) {
		// Sent as the "account" field, read when the upload thread runs.
		this.accountid = accountid;
	}
	
	/**
	 * 设置serverId
	 */
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
}
