/*
 * Lets the user reply to a comment, posting the text to one of two services chosen by the intent
 * extras. onCreate reads the target ids, maps the "type" extra to a number and prefills the box
 * with "@username:". Pressing publish posts the reply one second later on the main thread. If
 * "is_activity" is "1" it goes to the activity API; otherwise it goes to the article API, as an
 * article or a section comment. On success a refresh flag is set on CommentPageList and the screen
 * closes; on failure only the progress dialog is dismissed.
 */
package com.zendano.bikeceo.activitys;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.trip.CommentPageList;
import com.zendano.sdk.Activity_API;
import com.zendano.sdk.Article_API;

//回复评论
public class Reply_comments extends BaseActivity {
	private Button returnBut;
	private Button publishBut;
	private EditText content;
	private ProgressDialog mDialog;
	private int selectionStart;
	private int selectionEnd;
	private CharSequence temp; 
	
	private String uid; private String sid; private String pid; private String is_section;
	private String username; private String sIsActivity; private String aid = null;
	private Article_API articleAPI = new Article_API();
	private Activity_API activityAPI = new Activity_API();
	/**
	 * Numeric content kind sent to the article API: "article" 0, "live" 1, "trip" 2, "diary" 3. A
	 * missing or unknown "type" leaves -1, and then no non-activity request is sent.
	 */
	private int type = -1;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reply_comments);
		
		Bundle bundle = this.getIntent().getExtras();
		aid = bundle.getString("aid");
		pid = bundle.getString("pid");
		uid = bundle.getString("uid");
		sid = bundle.getString("sid");
		username = bundle.getString("username");
		is_section = bundle.getString("is_section");
		sIsActivity = bundle.getString("is_activity");
		String sType = bundle.getString("type");
		if(sType != null)
		{
			if(sType.equals("article"))
			{
				type = 0;
			}
			else if(sType.equals("trip"))
			{
				type = 2;
			}
			else if(sType.equals("diary"))
			{
				type = 3;
			}
			else if(sType.equals("live"))
			{
				type = 1;
			}
		}
		returnBut = (Button)findViewById(R.id.reply_comments_returnBut);
		publishBut = (Button)findViewById(R.id.reply_comments_publish);
		content = (EditText)findViewById(R.id.reply_comments_content);
		
		String defaultText = "@" + username + ":";
		content.setText(defaultText);
		// lastIndexOf("") is the string's length, so the cursor lands after the prefix; for
		// "@bob:" that is index 5.
		content.setSelection(defaultText.lastIndexOf(""));
		
		MyListener listener = new MyListener();
		returnBut.setOnClickListener(listener);
		publishBut.setOnClickListener(listener);
	}
	
	class MyListener implements View.OnClickListener{

		public void onClick(View v) {
			
			if(v == returnBut)
			{
				finish();
			}
			else if(v == publishBut)
			{
				final String contentText = content.getText().toString();
				// Text still equal to the prefix counts as empty and gets an inline error instead
				// of being sent.
				if(!contentText.equals("@" + username + ":"))
				{
					
					mDialog = ProgressDialog.show(Reply_comments.this, "",
						"正在发送...", true);
					// The Handler is made on the UI thread, so the delayed request runs on the
					// main thread.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run()
						{
							String result = null;
							if(sIsActivity.equals("1"))
							{
								try {
									try {
										result = activityAPI.comment_artivity(aid, uid, "", contentText, pid);
										if(result != null)
										{
											if(result.equals("false"))
											{
												mDialog.dismiss();
											}
											else
											{
												Toast.makeText(Reply_comments.this, "回复成功！", Toast.LENGTH_SHORT).show();

												// The activity path sets shouldRefresh, while the
												// article path below sets refresh.
												CommentPageList.shouldRefresh = true;
												finish();
												
											}
										}else
										{
											mDialog.dismiss();
										}
									} catch (Exception e) {
										e.printStackTrace();
										mDialog.dismiss();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							else
							{
								try
								{
									if(type != -1)
									{
										// "0" comments on the article by aid, "1" on the section
										// by sid; any other value leaves result null and only
										// dismisses the dialog.
										if(is_section.equals("0"))
										{
											result = articleAPI.commentArticle(type, aid, null, uid, contentText, pid);
										}
										else if(is_section.equals("1"))
										{
											result = articleAPI.commentSection(type, sid, null, uid, contentText, pid);
										}

										if(result != null)
										{
											// The service answers these quoted error strings or
											// "false" on failure; any other non-null answer counts
											// as success.
											if(result.equals("\"Uid Required\"") || result.equals("\"Section Post ID Required\"") || result.equals("\"Content Required\"") || result.equals("false"))
											{
												mDialog.dismiss();
											}
											else
											{
												CommentPageList.refresh = true;
												Toast.makeText(Reply_comments.this, "回复成功！", Toast.LENGTH_SHORT).show();

												finish();
											
											}
										}
										else
										{
											mDialog.dismiss();
										}

									}
							} catch (Exception e) {
								e.printStackTrace();
								mDialog.dismiss();
							}
						}
						}
					}, 1000);
					
				}
				else
				{
					content.setError("评论不能为空！");
				}
			}
		}
		
	}
}
