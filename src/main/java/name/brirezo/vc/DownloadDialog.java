/*
 * Shows the progress of an update package download and then lets the user install the saved file.
 * The constructor registers the dialog as the Downloader's listener. show() builds every view, and
 * the loading, done and error callbacks then update those views. The install button appears only
 * after done has supplied the file path, and its click handler turns that path into a
 * package-install intent.
 */
package name.brirezo.vc;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

/**
 * 下载中的对话框
 */
public class DownloadDialog extends Dialog implements Downloader.Listener{

    /**
     * The two buttons swap visibility: cancel shows while downloading or after an error, and
     * install shows only after done.
     */
    private Button cancel;
    private Button install;
    
    private Downloader loader;
        
    private ProgressBar bar;
    private TextView message;
    /**
     * Set in done and read by the install click handler, so it stays null until a download
     * finishes.
     */
    private String distFile;

    protected DownloadDialog(Context context, Downloader loader) {
        // The false argument makes the dialog non-cancelable, so only the cancel or install button
        // closes it.
        super(context, false, (OnCancelListener) null);
        this.loader = loader;
        // This replaces any listener that was set on the same loader before.
        this.loader.setListener(this);
    }
    
    @Override
    public void show() {
        // 计算dialog尺寸
        int width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        // For example, a display 1080 pixels wide gives 864; every child view shares these params,
        // so all of them are equally wide.
        int dialogWidth = (int) (width * 0.8f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        // 加载内容
        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(lp);
        layout.setOrientation(LinearLayout.VERTICAL);
        
        setTitle("下载");
        
        // Views are created anew on each show call, so showing the dialog again starts from an
        // empty bar.
        message = new TextView(getContext());
        message.setLayoutParams(lp);
        message.setText("正在下载，请稍候。");
        layout.addView(message);
        
        bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        bar.setLayoutParams(lp);
        bar.setMax(100);
        bar.setProgress(0);
        layout.addView(bar);
        
        cancel = new Button(getContext());
        cancel.setLayoutParams(lp);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loader != null) {
                    // This only clears the loader's flag; the worker stops at its next chunk and
                    // posts no further callbacks, so the dialog is dismissed at once.
                    loader.cancel();
                }
                dismiss();
            }
        });
        layout.addView(cancel);
        
        install = new Button(getContext());
        install.setLayoutParams(lp);
        install.setText("点击安装");
        install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();  
                // The Android package MIME type lets the system choose an installer for the saved
                // file.
                intent.setDataAndType(Uri.fromFile(new File(distFile)), "application/vnd.android.package-archive");  
                getContext().startActivity(intent);  
                dismiss();
            }
        });
        install.setVisibility(View.GONE);
        layout.addView(install);
        
        setContentView(layout);
        super.show();
    }

    @Override
    public void loading(long process, long total) {
        if (bar != null) {
            // The percentage is truncated: 2048 of 8192 bytes gives 25.
            int value = (int) (((double)process / total) * 100);
            Log.d("DownloadDialog", "value=" + value);
            bar.setProgress(value);
        }
        if (process >= total) {
            bar.setProgress(bar.getMax());
            Log.d(getClass().getSimpleName(), "Load ok start to install...");
        }
    }

    @Override
    public void done(String distFile) {
        // These views are created in show(), so this callback relies on show having run before it
        // arrives.
        cancel.setVisibility(View.GONE);
        install.setVisibility(View.VISIBLE);
        message.setText("下载完成，点击进行安装。");
        this.distFile = distFile;
    }

    @Override
    public void error(String errorMessage) {
        // distFile is left untouched and cancel is shown again, so the user can still close the
        // dialog.
        cancel.setVisibility(View.VISIBLE);
        install.setVisibility(View.GONE);
        message.setText("下载过程发生错误!");
    }
    
}
