/*
 * Decides per host how a WebView handles SSL errors by asking the user once through a dialog and
 * remembering the answer. The first error for a host shows the dialog and queues its handler;
 * later errors for that host queue while the answer is pending, or are answered at once from the
 * stored decision. A button click records the choice, releases the host's queued handlers and, for
 * exit and update, notifies the caller's callback.
 */
package app.api;

import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.mercaldas.android.vtex.R;

import app.contracts.ArgRunner;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class SslErrorController {
    public Context context;
    /**
     * pendingCallbacks and pendingHosts are parallel lists: index i of both describes one waiting
     * handler.
     */
    private ArrayList<ArgRunner> pendingCallbacks = new ArrayList<ArgRunner>();
    private ArrayList<String> pendingHosts = new ArrayList<String>();
    /**
     * Host to decision: 0 while the dialog is open, 1 continue, 2 exit, 3 update; a missing key
     * means the host has not been asked.
     */
    private HashMap<String, Integer> decisions = new HashMap<String, Integer>();

    public SslErrorController(Context context){
        this.context = context;
    }

    /**
     * Wraps a handler so a later decision of 1 lets the page load and any other value cancels it;
     * exceptions from the cast or the handler are swallowed.
     */
    private ArgRunner createCallback(final SslErrorHandler handler){
        return new ArgRunner() {
           @Override
           public void run(Object first, Object second) {
           }

           @Override
           public void run(Object decision) {
               if(handler instanceof SslErrorHandler){
                   try {
                       int d = (int)decision;
                       if(d == 1) handler.proceed();
                       else handler.cancel();
                   }
                   catch(Exception e){
                   }
               }
           }
        };
    }

    /**
     * Removes and runs every queued callback for the host; the index only advances on a non-match
     * because removal shifts later entries down. Example: hosts [a, b, a] with host a runs index
     * 0, then the shifted a at index 1, leaving [b].
     */
    private void runPending(String host, int decision){
        int i = 0;
        while(i < pendingCallbacks.size()){
            if(host.equals(pendingHosts.get(i))){
                ArgRunner r = pendingCallbacks.remove(i);
                pendingHosts.remove(i);
                r.run(decision);
            }
            else i++;
        }
    }

    public void release(){
        context = null;
        decisions = null;
        pendingCallbacks = null;
    }

    public void handleSslError(WebView webView, final SslErrorHandler handler, SslError error, final ArgRunner callback){
        // Errors whose URL cannot be parsed share the single "default" host entry.
        String host = "default";
        try {
            URL u = new URL(error.getUrl());
            host = u.getHost();
        } catch (MalformedURLException e) {
        }
        Integer decision = decisions.get(host);
        // Unknown and still-undecided hosts both queue the handler, so a second error arriving
        // while the dialog is open is resolved by the same click.
        if(decision == null || decision == 0){
            pendingCallbacks.add(createCallback(handler));
            pendingHosts.add(host);
        }
        if(decision == null){
            decisions.put(host, 0);
            final String hostKey;
            hostKey = host;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            String title = context.getResources().getString(R.string.sslError);
            String message;
            // SSL_INVALID gets its own title and text describing an outdated WebView, matching the
            // update button; other codes only change the message.
            switch (error.getPrimaryError()) {
                case SslError.SSL_EXPIRED:
                    message = context.getResources().getString(R.string.sslExpired);
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = context.getResources().getString(R.string.sslIdMismatch);
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = context.getResources().getString(R.string.sslNotYetValid);
                    break;
                case SslError.SSL_UNTRUSTED:
                    message = context.getResources().getString(R.string.sslUntrusted);
                    break;
                case SslError.SSL_INVALID:
                    title = context.getResources().getString(R.string.webViewOutdated);
                    message = context.getResources().getString(R.string.webViewOutdatedDescription);
                    break;
                default:
                    message = "SSL Certificate error.";
                    break;
            }
            builder.setTitle(title);
            builder.setMessage(message);
            // Not cancelable, so the dialog can only be dismissed through a button that releases
            // the queued handlers.
            builder.setCancelable(false);
            builder.setPositiveButton(context.getResources().getString(R.string.webViewOutdatedContinue), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    decisions.put(hostKey, 1);
                    runPending(hostKey, 1);
                    dialog.cancel();
                }
            });
            builder.setNeutralButton(context.getResources().getString(R.string.webViewOutdatedUpdate), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    decisions.put(hostKey, 3);
                    runPending(hostKey, 3);
                    callback.run(3);
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(context.getResources().getString(R.string.webViewOutdatedExit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    decisions.put(hostKey, 2);
                    runPending(hostKey, 2);
                    callback.run(2);
                    dialog.cancel();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else{
            // Already answered: 1 proceeds, 2 and 3 cancel, without calling the callback again.
            int d = decision;
            switch(d){
                case 1:
                    if(handler != null) handler.proceed();
                    break;
                case 2:
                case 3:
                    if(handler != null) handler.cancel();
                    break;
            }
        }
    }

}
