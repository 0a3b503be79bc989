package net.melvivio.droidx3.view;

import strings.StringDecoder;

import core.AppRegistry;
import core.CoreStringDecoder;
import core.DebugLog;

import model.AppEntry;
import model.ModelStringDecoder;

import service.ResultNotifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DialogUnInstall extends Activity {
    private final String tag = DialogUnInstall.class.getSimpleName();

    private Dialog dialog;
    private List packageList = null;
    private int index = -1;
    private int lastIndex = 0;
    private String titleText = null;
    private String messageText = null;
    private String positiveText = null;
    private String negativeText = null;
    private boolean showAll = true;
    private String targetPackage = null;

    private void processNext() {
        if (index < lastIndex && packageList.get(index + 1) != null) {
            String packageName = (String) packageList.get(++index);

            showUninstallDialog(packageName);
        } else {
            List packageNameList = new ArrayList();
            List packageIndexList = new ArrayList();

            if (showAll) {
                Map appMap = AppRegistry.getApps(1);
                Map.Entry entry;

                for (Iterator i = appMap.entrySet().iterator(); i.hasNext(); ) {
                    entry = (Map.Entry) i.next();
                    packageNameList.add(((AppEntry) entry.getValue()).getPackageName());
                    packageIndexList.add(entry.getKey());
                }

                String pName;

                for (int i = 0; packageIndexList.size() > i; i++) {
                    pName = (String) packageNameList.get(i);

                    try {
                        getApplicationContext().getPackageManager().getPackageInfo(pName, 0);
                    } catch (PackageManager.NameNotFoundException ex) {
                        AppRegistry.getApps(1).remove(packageIndexList.get(i));
                    }
                }
            } else {
                Map appHashMap = AppRegistry.getApps(3);
                Map.Entry appEntry;

                for (Iterator i = appHashMap.entrySet().iterator(); i.hasNext(); ) {
                    appEntry = (Map.Entry) i.next();
                    packageNameList.add(((AppEntry) appEntry.getValue()).getPackageName());
                    packageIndexList.add(appEntry.getKey());
                }

                String pName;
                for (int i = 0; packageIndexList.size() > i; i++) {
                    pName = (String) packageNameList.get(i);

                    try {
                        getApplicationContext().getPackageManager().getPackageInfo(pName, 0);
                    } catch (PackageManager.NameNotFoundException ex) {
                        AppRegistry.getApps(3).remove(packageIndexList.get(i));
                    }
                }
            }

            finish();
        }
    }

    private void applyAppLabel(String label) {
        try {
            titleText = getString(getResources().getIdentifier(StringDecoder.decode(""), AppEntry.decode(""), getPackageName()));
        } catch (Exception e) {
            titleText = "";
        }

        try {
            messageText = getString(getResources().getIdentifier(StringDecoder.decode(""), AppEntry.decode(""), getPackageName()));
        } catch (Exception e) {
            messageText = "";
        }

        try {
            positiveText = getString(getResources().getIdentifier(StringDecoder.decode(""), AppEntry.decode(""), getPackageName()));
        } catch (Exception e) {
            positiveText = "";
        }

        try {
            negativeText = getString(getResources().getIdentifier(StringDecoder.decode(""), AppEntry.decode(""), getPackageName()));
        } catch (Exception e) {
            negativeText = "";
        }

        if (titleText == null || titleText.trim().equals("")) {
            titleText = StringDecoder.decode("");
        }
        if (messageText == null || messageText.trim().equals("")) {
            messageText = AppEntry.decode("");
        }
        if (positiveText == null || positiveText.trim().equals("")) {
            positiveText = StringDecoder.decode("");
        }
        if (negativeText == null || negativeText.trim().equals("")) {
            negativeText = AppEntry.decode("");
        }

        messageText = messageText.replace(StringDecoder.decode(""), label);
    }

    private void exitActivity() {
        DebugLog.log(tag, AppEntry.decode(""));

        overridePendingTransition(0, 0);
        finish();
    }

    private void showUninstallDialog(final String packageName) {
        PackageItemInfo packageItemInfo;
        try {
            packageItemInfo = getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ex) {
            processNext();
            return;
        }

        if (packageItemInfo != null) {
            String label = packageItemInfo.loadLabel(getPackageManager()).toString();
            applyAppLabel(label);

            if (!isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(titleText);
                builder.setMessage(messageText);
                builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PackageItemInfo packageItemInfo;
                        try {
                            packageItemInfo = getPackageManager().getApplicationInfo(packageName, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            processNext();
                            return;
                        }

                        if (packageItemInfo != null) {
                            Intent intent = new Intent(AppEntry.decode(""));
                            intent.setData(Uri.fromParts(CoreStringDecoder.decode(""), packageName, null));
                            startActivityForResult(intent, 1);
                        } else {
                            processNext();
                        }
                    }
                });
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        DebugLog.log(tag, ModelStringDecoder.decode(""));
                    }
                });
                builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        processNext();
                    }
                });

                builder.setCancelable(false);
                dialog = builder.create();
                dialog.show();
            }
        } else {
            processNext();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                processNext();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));// set invisible background

        if (savedInstanceState != null) {
            showAll = savedInstanceState.getBoolean(AppEntry.decode(""));
            targetPackage = savedInstanceState.getString(StringDecoder.decode(""));
            index = savedInstanceState.getInt(AppEntry.decode(""));
            lastIndex = savedInstanceState.getInt(StringDecoder.decode(""));
        } else {
            showAll = getIntent().getBooleanExtra(AppEntry.decode(""), false);
            targetPackage = getIntent().getStringExtra(StringDecoder.decode(""));
        }

        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        LinearLayout back = new LinearLayout(this);
        addContentView(back, new LinearLayout.LayoutParams(width, height));

        packageList = new ArrayList();

        if (getIntent().getAction() != null) {
            DebugLog.log(tag, AppEntry.decode("") + getIntent().getAction());
            DebugLog.log(tag, StringDecoder.decode("") + showAll);
            DebugLog.log(tag, AppEntry.decode("") + targetPackage);

            if (showAll) {
                Map appMap = AppRegistry.getApps(1);
                for (Iterator i = appMap.entrySet().iterator(); i.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) i.next();
                    AppEntry pkgInfo = (AppEntry) entry.getValue();
                    packageList.add(pkgInfo.getPackageName());
                }
            } else {
                packageList.add(getIntent().getAction());
            }
        } else {
            if (showAll) {
                Map appMap = AppRegistry.getApps(1);
                for (Iterator i = appMap.entrySet().iterator(); i.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) i.next();
                    AppEntry pkgInfo = (AppEntry) entry.getValue();
                    packageList.add(pkgInfo.getPackageName());
                }
            } else {
                Map appMap = AppRegistry.getApps(3);
                for (Iterator i = appMap.entrySet().iterator(); i.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) i.next();
                    AppEntry pkgInfo = (AppEntry) entry.getValue();
                    packageList.add(pkgInfo.getPackageName());
                }
            }

        }

        lastIndex = packageList.size() - 1;

        if (index < lastIndex && packageList.get(index + 1) != null) {
            if (++index >= 0) {
                String packageName = (String) packageList.get(index);
                showUninstallDialog(packageName);
            } else {
                exitActivity();
            }
        } else {
            exitActivity();
        }
    }

    @Override
    public void onDestroy() {
        DebugLog.log(tag, AppEntry.decode(""));

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        if (ResultNotifier.getInstance() != null) ResultNotifier.getInstance().notifyResult(showAll, targetPackage);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.log(tag, AppEntry.decode(""));

        if (dialog != null) {
            if (dialog.isShowing()) {
                DebugLog.log(tag, StringDecoder.decode(""));
                dialog.dismiss();
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.log(tag, StringDecoder.decode(""));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(StringDecoder.decode(""), index - 1);
        outState.putInt(AppEntry.decode(""), lastIndex);
        outState.putBoolean(StringDecoder.decode(""), showAll);
        outState.putString(AppEntry.decode(""), targetPackage);

    }
}
