/*
 * Shows an image prepared for sharing and offers share buttons for it. On the first pass,
 * loadImage decodes the original temp file as a bitmap to learn its size, then combineWatermark
 * starts an ImageSharingProcessor on the serial AsyncTask executor. When the processor reports a
 * saved file, the callback clears isStillInitializing and calls loadImage again, which now shows
 * the file at the temp-shared path. Each share button logs a Firebase share event and sends that
 * file through a FileProvider URI to apps whose package name contains a platform string. onDestroy
 * deletes the shared file and clears the shared and edited path preferences.
 */
package com.dortafen.snappetize.activities.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dortafen.snappetize.R;
import com.dortafen.snappetize.glide.GlideApp;
import com.dortafen.snappetize.utils.FileUtils;
import com.dortafen.snappetize.utils.ImageSharingProcessor;
import com.dortafen.snappetize.utils.ImageUtils;
import com.dortafen.snappetize.utils.SharedPreferenceUtils;
import com.dortafen.snappetize.utils.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the callback target for ImageSharingProcessor and FileUtils; only onImageFileSaved and
 * onBitmapToBeSaved do any work here.
 */
public class ShareActivity extends AppCompatActivity implements ImageSharingProcessor.imageSharingCallback, FileUtils.FileUtilsCallbacks
{
	private ImageView imageViewMain;

	// Imagebuttons
	private ImageButton imageButtonCancel;
	/**
	 * Each of these three buttons logs the same analytics event and passes a different
	 * package-name fragment to onShareClick.
	 */
	private ImageButton imageButtonFB;
	private ImageButton imageButtonTwitter;
	private ImageButton imageButtonInstagram;

	// Background task combining the image with the watermark
	private ImageSharingProcessor imageSharingProcessor;

	// Context
	private Context mContext;

	private ImageUtils imageUtils;

	// Progressbar
	private ProgressBar progressBar;

	private FileUtils fileUtils;

	/**
	 * Pixel width of the decoded original, recorded in onResourceReady just before
	 * combineWatermark passes it to the processor; it stays 0 until a bitmap has loaded.
	 */
	private int originalWidth;

	private int originalHeight;

	/**
	 * Selects the loadImage branch: true while the watermarked file is not ready, false once a
	 * save callback fires. It is set true in onCreate and combineWatermark.
	 */
	private boolean isStillInitializing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);

		// Context
		mContext = this;

		// Shared by the processor and by onDestroy, which deletes the shared file through it.
		fileUtils = new FileUtils(mContext);

		imageUtils = new ImageUtils();

		setUpUi(); // Views, UI, etc.
		setUpUiListeners(); // Listeners and UI logic

		// Must be true before loadImage runs so the first call takes the branch that loads and
		// watermarks the original.
		isStillInitializing = true;

		// Set the loading on the image
		imageViewMain.setVisibility(View.INVISIBLE);
		// The image stays hidden with the spinner showing until onImageFileSaved makes the view
		// visible again.
		progressBar.setVisibility(View.VISIBLE);

		// Load the image into the image view
		loadImage();
	}

	/**
	 * Handles three cases. When not initializing, it shows the shared file and hides the spinner.
	 * When initializing with no shared path, it decodes the original as a Bitmap and starts
	 * combineWatermark. When initializing with a shared path, it shows that file and falls back to
	 * the original-bitmap route only if the Glide call throws.
	 */
	private void loadImage()
	{
		try
		{
			// centerInside fits the whole image in the view without cropping; these options apply
			// only to shared-file loads.
			RequestOptions options = new RequestOptions(); //Load image with displaying full without crop
			options.centerInside(); // Adjust settings of imageView

			if (!isStillInitializing)
			{
				// The cast relies on mContext being this activity; no Glide request starts once
				// the activity is finishing.
				if (mContext != null && !((Activity) mContext).isFinishing())
				{
					// Load Image
					if (SharedPreferenceUtils.getPrefsTempSharedFilePath(mContext) != null)
					{
						Log.e("TAG", "Shared File Path is: " + SharedPreferenceUtils.getPrefsTempSharedFilePath(mContext));
						try
						{
							GlideApp.with(mContext).load(new File(SharedPreferenceUtils
									.getPrefsTempSharedFilePath(mContext))).apply(options).into(imageViewMain);
							progressBar.setVisibility(View.GONE);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						// With no shared path, nothing is loaded and the spinner stays visible.
						Log.e("TAG", "Uh Oh");
					}
				}
			}
			else
			{
				// Load Original if the first run still
				if (SharedPreferenceUtils.getPrefsTempSharedFilePath(mContext) == null)
				{
					if (mContext != null && !((Activity) mContext).isFinishing())
					{
						try
						{
							GlideApp.with(mContext).asBitmap().load(new File(SharedPreferenceUtils.getPrefsTempFilePath(mContext)))
									.listener(new RequestListener<Bitmap>()
									{
										@Override
										public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource)
										{
											// Returning false leaves failure handling to Glide's
											// default behaviour for the target.
											return false;
										}

										@Override
										public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource)
										{
											// Only a live bitmap records its size and starts
											// watermarking. Every onResourceReady restarts
											// combineWatermark, and returning false still lets
											// Glide draw the bitmap into imageViewMain.
											if (!resource.isRecycled())
											{
												originalWidth = resource.getWidth();
												originalHeight = resource.getHeight();
												combineWatermark();
											}
											return false;
										}
									})
									.into(imageViewMain);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					if (mContext != null && !((Activity) mContext).isFinishing())
					{
						if (SharedPreferenceUtils.getPrefsTempSharedFilePath(mContext) != null)
						{
							// Load Watermarked Image
							try
							{
								GlideApp.with(mContext).load(new File(SharedPreferenceUtils
										.getPrefsTempSharedFilePath(mContext))).apply(options).into(imageViewMain);
								progressBar.setVisibility(View.GONE);
							}
							catch (Exception e)
							{
								// This catch is reached only by an exception thrown while the
								// request is being built; an asynchronous load failure never gets
								// here.
								try
								{
									GlideApp.with(mContext).asBitmap().load(new File(SharedPreferenceUtils.getPrefsTempFilePath(mContext))).listener(new RequestListener<Bitmap>()
									{
										@Override
										public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource)
										{
											return false;
										}

										@Override
										public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource)
										{
											if (!resource.isRecycled())
											{
												originalWidth = resource.getWidth();
												originalHeight = resource.getHeight();
												combineWatermark();
											}
											return false;
										}
									}).into(imageViewMain);
								}
								catch (Exception e1)
								{
									try
									{
										e1.printStackTrace();
									}
									catch (Exception e12)
									{
										e12.printStackTrace();
									}
								}
							}

						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Setup starting UI details
	 */
	private void setUpUi()
	{
		// Set up toolbar
		UiUtils.setUpToolbar(mContext, "Share", R.drawable.ic_share,
				findViewById(R.id.layout_main));

		// Main Content Views
		imageViewMain = findViewById(R.id.image_view_main);

		// Set up ImageButtons
		imageButtonCancel = findViewById(R.id.image_button_cancel);
		imageButtonFB = findViewById(R.id.image_button_facebook);
		imageButtonTwitter = findViewById(R.id.image_button_twitter);
		imageButtonInstagram = findViewById(R.id.image_button_instagram);

		// Progressbar
		progressBar = findViewById(R.id.progressBar);

	}

	/**
	 * Setup UI listeners and onClicks
	 */
	private void setUpUiListeners()
	{
		// On cancel share action
		imageButtonCancel.setOnClickListener((View v) ->
		{
			finish();
		});

		// Start facebook share intent
		imageButtonFB.setOnClickListener((View v) ->
		{
			Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
			FirebaseAnalytics.getInstance(mContext).logEvent(
					FirebaseAnalytics.Event.SHARE, params);
			ShareActivity.this.onShareClick("facebook");
		});

		// Start twitter share intent
		imageButtonTwitter.setOnClickListener((View v) ->
		{
			Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
			FirebaseAnalytics.getInstance(mContext).logEvent(
					FirebaseAnalytics.Event.SHARE, params);
			ShareActivity.this.onShareClick("twitter");
		});

		// Start instagram share intent
		imageButtonInstagram.setOnClickListener((View v) ->
		{
			Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
			FirebaseAnalytics.getInstance(mContext).logEvent(
					FirebaseAnalytics.Event.SHARE, params);
			ShareActivity.this.onShareClick("instagram");
		});
	}

	/**
	 * Combine the Original Image with the watermark
	 */
	private void combineWatermark()
	{
		// Shows the spinner and keeps loadImage on the initializing branch until the processor
		// reports back.
		isStillInitializing = true;
		progressBar.setVisibility(View.VISIBLE);
		// Keeps at most one processor: an existing one is cancelled, with interruption allowed,
		// and replaced. A fresh instance is needed because an AsyncTask can execute only once, and
		// SERIAL_EXECUTOR runs tasks one after another.
		if (imageSharingProcessor == null)
		{
			imageSharingProcessor = new ImageSharingProcessor(mContext, originalWidth, originalHeight,
					imageUtils, fileUtils, SharedPreferenceUtils.getPrefsTempFilePath(mContext));
			imageSharingProcessor.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}
		else
		{
			imageSharingProcessor.cancel(true);
			imageSharingProcessor = null;
			imageSharingProcessor = new ImageSharingProcessor(mContext, originalWidth, originalHeight,
					imageUtils, fileUtils, SharedPreferenceUtils.getPrefsTempFilePath(mContext));
			imageSharingProcessor.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Clearing the shared path means the next onCreate has no shared file, so it decodes and
		// watermarks the original again; the original temp path is kept.
		fileUtils.deleteFile(SharedPreferenceUtils.getPrefsTempSharedFilePath(mContext), mContext);
		SharedPreferenceUtils.setPrefsTempSharedFilePath(mContext, null);
		SharedPreferenceUtils.setPrefsTempEditedFilePath(mContext, null);

		try
		{
			if (GlideApp.with(this) != null)
				GlideApp.with(this).onDestroy();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Loop through the Package manager and determine if the app is installed
	 * It will attempt to then send the image via the selected platform
	 *
	 * @param platform text the target app's package name must contain
	 */
	public void onShareClick(String platform)
	{
		// Queries every activity that accepts an image/png ACTION_SEND and builds an explicit
		// intent for each one whose package name contains platform as a substring. For example,
		// "twitter" matches any package containing that text. A null or empty file path returns
		// early, and an empty query result does nothing.
		List targetedShareIntents = new ArrayList();
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("image/png");
		List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);

		try
		{
			String filePath = SharedPreferenceUtils.getPrefsTempSharedFilePath(mContext);
			if (filePath == null || filePath.isEmpty())
			{
				return;
			}

			if (!resInfos.isEmpty())
			{
				System.out.println("Have package");
				for (ResolveInfo resInfo : resInfos)
				{
					String packageName = resInfo.activityInfo.packageName;
					if (packageName.contains(platform))
					{
						Intent intent = new Intent();
						intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
						intent.setAction(Intent.ACTION_SEND);
						intent.setType("image/png");
						// The read-grant flag lets the receiving app open the content URI; the
						// authority is the app package name plus ".provider", which must match the
						// FileProvider declared for the app.
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext,
								mContext.getApplicationContext().getPackageName() + ".provider",
								new File(filePath)));
						intent.setPackage(packageName);

						targetedShareIntents.add(intent);
					}
				}
				if (!targetedShareIntents.isEmpty())
				{
					// With matches A and B, A is removed from the list and wrapped as the
					// chooser's main intent, and B is offered through EXTRA_INITIAL_INTENTS.
					Intent chooserIntent = Intent.createChooser((Intent) targetedShareIntents.remove(0), "Choose app to share");
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, (Parcelable[]) targetedShareIntents.toArray(new Parcelable[]{}));
					startActivity(chooserIntent);
				}
				else
				{
					// If no package matches platform, a generic chooser lets the user pick any app
					// for the same file.
					Intent shareIntent1 = new Intent(Intent.ACTION_SEND);
					shareIntent1.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
					shareIntent1.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
					shareIntent1.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext,
							mContext.getApplicationContext().getPackageName() + ".provider",
							new File(filePath)));
					shareIntent1.setType("image/png");
					startActivity(Intent.createChooser(shareIntent1, "Share image via"));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onImageProcessingFinished()
	{

	}

	@Override
	public void onImageFileSaved()
	{
		// The flag is cleared before the post so the posted loadImage takes the shared-file
		// branch; view changes run on the UI thread.
		isStillInitializing = false;
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				imageViewMain.setVisibility(View.VISIBLE);
				loadImage();
			}
		});
	}

	@Override
	public void onBitmapToBeSaved(File file, boolean animated)
	{
		// Resets the flag the same way, but runs loadImage on the calling thread and leaves
		// imageViewMain's visibility unchanged.
		isStillInitializing = false;
		loadImage();
	}

	@Override
	public void onFileToBeRotated()
	{

	}

	@Override
	public void onFileTemmporarilySaved()
	{

	}
}
