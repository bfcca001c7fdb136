/*
 * Builds a floating feedback form that collects phone, name, serial number, free text and up to
 * six photos. It submits them as a fault report and shows the outcome. OnLoadpage inflates and
 * scales the layout, prefills fields from SDKConfig and wires the clicks. The submit click goes
 * through execute to DataRequest, which calls SmartHomeClient.addFault and pushes the FaultInfo to
 * DataResponse under the flag "addfault". Photos come from the album or the camera: each Uri goes
 * to startPhotoZoom, and the request-code-3 result is decoded into the photos list that the grid
 * adapter draws. The page is a lazily created singleton that close drops.
 */
package com.selvemex.smarthome.page;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.FaultInfo;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.selvemex.smarthome.view.util.PermissionUtil;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 功能描述：意见反馈页面
 */
public class FeedbackPage extends FloatPage implements View.OnClickListener {
    private String TAG = FeedbackPage.class.getSimpleName();
    /**
     * Singleton slot; close sets it back to null, so the next getInstance builds a fresh page with
     * an empty photo list.
     */
    private static FeedbackPage instancePage;
    private GridViewAdapter photosAdapter;
    /**
     * The page that was current when this one loaded; close makes it current again.
     */
    private AbstractPage previousPage;
    private EditText etPhone;
    private EditText etName;
    private EditText etSN;
    private EditText etText;
    private GridView gvPhotos;
    /**
     * Bitmaps shown in the grid, in the order they were added; the grid adds one add-photo cell
     * after them while there are fewer than six.
     */
    private List<Bitmap> photos = new ArrayList<>();
    //等待
    private SelvemexDialog waitingDialog;

    //单例对象
    public static FeedbackPage getInstance() {
        if(instancePage == null) {
            instancePage = new FeedbackPage();
        }
        return instancePage;
    }

    /**
     * Private so instances come only from getInstance; the FloatPage constructor still registers
     * each new instance in instanceMap.
     */
    private FeedbackPage() {
    }

    @Override
    public void ConfigurationChanged(int status) {
    }

    //初始化页面构建
    @Override
    public void OnLoadpage(FloatActivity activity) throws Exception {
        // Saves the page that was current and makes this one current; close reverses the swap.
        previousPage = currentPage;
        currentPage = this;
        View div = activity.getLayoutInflater().inflate(R.layout.feedback, null);
        activity.addView(div);
        //适配分辨率
        Base360Util.setViewLayoutParames(div.findViewById(R.id.feedback_title_div));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.feedback_title_back));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.feedback_title_text));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.feedback_title_myfeedback));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.feedback_div));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.feedback_phone_title));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.feedback_phone_text));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.feedback_name_title));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.feedback_name_text));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.feedback_sn_title));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.feedback_sn_text));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.feedback_text_title));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.feedback_text));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.feedback_hint));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.feedback_photos));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.feedback_ok));
        Base360Util.setViewLayoutParames(div.findViewById(R.id.feedback_call));
        //设置布局
        ViewUtil.setBackground(div.findViewById(R.id.feedback_div), ViewUtil.getBackGround(0xFFFFFFFF, Base360Util.getCornetRadius(8)));
        ViewUtil.setBackground(div.findViewById(R.id.feedback_phone_text), ViewUtil.getBackGround(0xFFF6F7FA, 0xFFD0D7E0, Base360Util.getCornetRadius(8), Base360Util.getWidth(1)));
        ViewUtil.setBackground(div.findViewById(R.id.feedback_sn_text), ViewUtil.getBackGround(0xFFF6F7FA, 0xFFD0D7E0, Base360Util.getCornetRadius(8), Base360Util.getWidth(1)));
        ViewUtil.setBackground(div.findViewById(R.id.feedback_name_text), ViewUtil.getBackGround(0xFFFFFFFF, 0xFFD0D7E0, Base360Util.getCornetRadius(8), Base360Util.getWidth(1)));
        ViewUtil.setBackground(div.findViewById(R.id.feedback_text), ViewUtil.getBackGround(0xFFFFFFFF, 0xFFD0D7E0, Base360Util.getCornetRadius(8), Base360Util.getWidth(1)));
        // The submit button's radius of 90 is passed as is, not through
        // Base360Util.getCornetRadius like the other backgrounds.
        ViewUtil.setBackground(div.findViewById(R.id.feedback_ok), ViewUtil.getBackGround(0xFF6B81E5, 90));
        //设置侦听事件
        div.findViewById(R.id.feedback_title_back).setOnClickListener(this);
        div.findViewById(R.id.feedback_ok).setOnClickListener(this);
        div.findViewById(R.id.feedback_title_myfeedback).setOnClickListener(this);
        div.findViewById(R.id.feedback_call).setOnClickListener(this);
        //获得界面资源
        etPhone = div.findViewById(R.id.feedback_phone_text);
        etName = div.findViewById(R.id.feedback_name_text);
        etSN = div.findViewById(R.id.feedback_sn_text);
        etText = div.findViewById(R.id.feedback_text);
        gvPhotos = div.findViewById(R.id.feedback_photos);
        //设置控件属性
        gvPhotos.setVerticalSpacing(Base360Util.getHeight(18));
        // Three columns, so the six-photo limit fills exactly two rows.
        gvPhotos.setNumColumns(3);
        gvPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The add-photo cell sits at index photos.size(), so only it opens the picker.
                // With 2 photos, cells 0 and 1 are photos and cell 2 is the add cell. Clicking a
                // photo does nothing.
                if (i == photos.size()) {
                    showPhotosDialog();
                }
            }
        });
        photosAdapter = new GridViewAdapter();
        gvPhotos.setAdapter(photosAdapter);
        // Prefills the contact fields from SDKConfig; the user can still edit them before
        // submitting.
        etPhone.setText(SDKConfig.phoneNumber);
        etName.setText(SDKConfig.nick);
        etSN.setText(SDKConfig.sn);
        // Focus goes to the free-text field, the only field checked before submit.
        etText.requestFocus();
    }

    @Override
    protected void DataRequest(Object... prames) throws Exception {
        // prames[0] is the flag. For "addfault", indices 1 to 4 are phone, name, serial number and
        // text, in the order onClick passes them to execute.
        if (prames[0].toString().equals("addfault")) { //添加故障
            try {
                String phoneNumber = prames[1].toString();
                String name = prames[2].toString();
                String sn = prames[3].toString();
                String faultdes = prames[4].toString();
                Log.i(TAG, "DataRequest(addfault): phoneNumber = " + phoneNumber + ", name = " + name + ", sn = " + sn + ", faultdes = " + faultdes);
                // addFault takes name before phoneNumber, unlike the prames order read above.
                FaultInfo gwInfo = SmartHomeClient.addFault(name, phoneNumber, sn, faultdes);
                pushData(gwInfo, "addfault");
            } catch (Exception e) {
                Log.e(TAG, "", e);
                // On any failure a null result is pushed under the same flag, so DataResponse
                // still runs and closes the waiting dialog.
                pushData(null, "addfault");
            }
        }
    }

    @Override
    protected void DataResponse(Object result, String flag) throws Exception {
        if (flag.equals("addfault")) { //添加故障
            try {
                // Closes the dialog opened in onClick before either prompt is shown; both outcomes
                // end by exiting the page.
                waitingDialog.cancel();
                FaultInfo faultInfo = (FaultInfo) result;
                Log.i(TAG, "DataResponse(addfault): faultInfo = " + faultInfo);
                // Success needs a non-null result with code 0. A null result (the request threw)
                // or any other code takes the failure branch.
                if (faultInfo != null && faultInfo.code == 0) {
                    String msg = floatActivity.getString(R.string.submit_success);
                    DialogUtil.showPromptDialog(floatActivity, msg, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The clicked view carries its dialog as its tag; the dialog is
                            // cancelled first, then the floating page exits.
                            Dialog dialog = (Dialog) v.getTag();
                            dialog.cancel();
                            floatActivity.exit();
                        }
                    });
                } else {
                    String msg = floatActivity.getString(R.string.submit_failed);
                    if (faultInfo != null) {
                        Log.i(TAG, "DataResponse(getgwinfo): code = " + faultInfo.code + ", errorCode = " + faultInfo.errorCode
                                + ", message = " + faultInfo.message);
                        // Appends the server message in parentheses, e.g. msg "X" with message "Y"
                        // gives "X(Y)"; a null result keeps the bare failure text.
                        msg = String.format("%s(%s)", msg, faultInfo.message);
                    }
                    DialogUtil.showPromptDialog(floatActivity, msg, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Dialog dialog = (Dialog) v.getTag();
                            dialog.cancel();
                            floatActivity.exit();
                        }
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }
    }

    @Override
    public void close() throws Exception {
        Log.i(TAG, "close(): previousPage = " + previousPage);
        currentPage = previousPage;
        // Drops the held bitmaps so a reopened form starts without photos.
        photos.clear();
        // Clearing the singleton and removing the instanceMap entry the FloatPage constructor
        // added means the next getInstance creates and registers a new object.
        instancePage = null;
        instanceMap.remove(hashCode());
    }

    @Override
    public void onReceive(int id, Object obj) {

    }

    //跳转回调
    @Override
    public void callback(Activity activity, int requestCode, int resultCode, Intent data) throws Exception {
        Log.i(TAG, "callback(): requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Cancelled or failed activities are ignored, so photos stays unchanged.
        if(resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case 1: //拍照
                    // Camera result: the image went to the file behind cameraPhotoUri, set in
                    // showCamera, so that Uri is used instead of the returned Intent.
                    Log.i(TAG, "callback(1): cameraPhotoUri = " + cameraPhotoUri);
                    startPhotoZoom(activity, cameraPhotoUri);
                    break;
                case 2: //从相册中选图片
                    // Album result: the chosen image's Uri comes back as the Intent data.
                    Log.i(TAG, "callback(2): data.getData() = " + data.getData().toString());
                    startPhotoZoom(activity, data.getData());
                    break;
                case 3: //启动裁剪
                    Log.i(TAG, "callback(3): uritempFile = " + uritempFile);
                    // The crop step's result is read from uritempFile, decoded and appended; the
                    // finally block closes the stream even if decoding throws.
                    if(uritempFile != null) {
                        InputStream in = floatActivity.getContentResolver().openInputStream(uritempFile);
                        Bitmap bitmap;
                        try {
                            bitmap = BitmapFactory.decodeStream(in);
                        } finally {
                            if (in != null) in.close();
                        }
                        // notifyDataSetChanged makes getCount grow, which moves the add cell one
                        // place right, or removes it once six photos exist.
                        photos.add(bitmap);
                        photosAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }

    @Override
    public void onResultPermissions(FloatActivity activity, int requestCode, String[] permissions, int[] grantResults) throws Exception {
        // FloatPage's implementation is empty.
        super.onResultPermissions(activity, requestCode, permissions, grantResults);
        Log.i(TAG, "onResultPermissions(): requestCode = " + requestCode + ", permissions = " + permissions + ", grantResults = " + grantResults);
        // Only request code 123 is handled. Any result other than PERMISSION_GRANTED marks the
        // request denied. An empty result array, which Android delivers when a request is
        // interrupted, also counts as denied.
        if(requestCode == 123) {
            boolean isGranded = true;
            if(grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED) isGranded = false;
                }
            } else {
                isGranded = false;
            }

            if(isGranded) {
                // Granting resumes the camera path that showPhotosDialog stopped to ask for
                // permission.
                showCamera();
            } else {
                ToastUtil.showToast(floatActivity, R.string.authority_refused);
            }
        }
    }

    //按键侦听事件
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.feedback_title_back) {
            floatActivity.exit();
        } else if (v.getId() == R.id.feedback_ok) {
            // Only the free text is required; phone, name and serial number may be empty.
            if(TextUtils.isEmpty(etText.getText())) {
                ToastUtil.showToast(floatActivity, R.string.pls_input_feedback);
                return;
            }
            // The waiting dialog is kept in a field so DataResponse can cancel it whatever the
            // outcome.
            waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
            // Passes the Editables in the order DataRequest reads prames: flag, phone, name,
            // serial number, text.
            execute("addfault", etPhone.getText(), etName.getText(), etSN.getText(), etText.getText());
        } else if (v.getId() == R.id.feedback_title_myfeedback) {
            try {
                // Opens the list of past feedback as another floating page, passing no data.
                MyFeedbackPage.getInstance().load(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.feedback_call) {
            try {
                // ACTION_DIAL only fills in the dialer; the user still has to place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:55512"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                floatActivity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //显示图片选择对话框
    private void showPhotosDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(floatActivity);
        DialogInterface.OnClickListener dialog = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // which is the index into items: 0 opens the album, 1 the camera, and 2
                    // (cancel) matches neither branch, so the list just closes.
                    if (which == 0) {
                        showAlbum();
                    } else if (which == 1) {
                        // 未获得相机权限时先请求权限
                        boolean b = PermissionUtil.selfPermissionGranted(FeedbackPage.this.floatActivity, Manifest.permission.CAMERA);
                        // Without camera permission the request is made and this click ends;
                        // onResultPermissions calls showCamera once the permission is granted.
                        if (!b) {
                            PermissionUtil.requestPermissions(FeedbackPage.this.floatActivity, Manifest.permission.CAMERA);
                            return;
                        }
                        showCamera();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "showIconDialog(): click: mistake, e: ", e);
                }
            }
        };

        // The order of this array defines the which values handled in the listener above.
        CharSequence[] items = new CharSequence[]{
                floatActivity.getString(R.string.menu_select_from_album), floatActivity.getString(R.string.menu_take_photo),
                floatActivity.getString(R.string.menu_cancel)
        };
        alert.setItems(items, dialog);
        alert.show();

    }

    //打开相册
    private void showAlbum() throws Exception {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Request code 2 routes the result to the album branch of callback.
        floatActivity.startActivityForResult(intent, 2);
    }

    /**
     * 跳转到相机
     * @throws Exception
     */
    private void showCamera() throws Exception {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no app handles image capture, so a toast is shown
        // instead of starting an activity that cannot be found.
        if (intent.resolveActivity(floatActivity.getPackageManager()) != null) {
            File mTmpFile = createFile(floatActivity.getApplicationContext());
            // The plain file Uri is stored for callback case 1, even when the camera is given a
            // content Uri.
            cameraPhotoUri = Uri.fromFile(mTmpFile);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(floatActivity,
                        floatActivity.getApplicationContext().getPackageName() + ".fileprovider", mTmpFile));
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
            }
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            // Request code 1 routes the result to the camera branch of callback.
            floatActivity.startActivityForResult(intent, 1);
        } else {
            ToastUtil.showToast(floatActivity.getApplicationContext(), "Failed to start Camera");
        }
    }

    /**
     * Uses the root of external storage when it is mounted, otherwise the app cache dir. The name
     * is the current time in milliseconds plus ".jpg", so two calls in the same millisecond get
     * the same path. Only the File object is built; nothing is written to disk here.
     */
    private File createFile(Context context) throws Exception {
        File file;
        // 判断是否有内存卡
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            String timeStamp = String.valueOf(new Date().getTime());
            Log.i(TAG, "createFile(): timeStamp = " + timeStamp);
            file = new File(Environment.getExternalStorageDirectory()
                    + File.separator + timeStamp + ".jpg");
            Log.i(TAG, "createFile(): file = " + file.getAbsolutePath());
        } else {
            File cacheDir = context.getCacheDir();
            String timeStamp = String.valueOf(new Date().getTime());
            Log.i(TAG, "createFile(): cacheDir = " + cacheDir + ", timeStamp = " + timeStamp);
            file = new File(cacheDir, timeStamp + ".jpg");
            Log.i(TAG, "createFile(): file = " + file.getAbsolutePath());
        }
        return file;
    }

    //图库的适配器
    public class GridViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Adds one trailing add-photo cell until six photos exist: 0 photos give 1 cell, 5
            // give 6, and 6 give 6 with no add cell, which caps the grid at six photos.
            return photos.size()>=6?photos.size():photos.size()+1;
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A cell is inflated and scaled only once; recycled views reuse it through the
            // ViewHolder stored in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(floatActivity).inflate(R.layout.photo_item, parent, false);
                //适配分辨率
                Base360Util.setViewLayoutParames(convertView.findViewById(R.id.photo_item_image));
                viewHolder = new ViewHolder();
                viewHolder.imageView = convertView.findViewById(R.id.photo_item_image);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The cell after the last photo shows the take_photo drawable. Every branch sets the
            // image, because a recycled view may still hold an earlier photo.
            if (position == photos.size()) {
                viewHolder.imageView.setImageResource(R.drawable.take_photo);
            } else {
                viewHolder.imageView.setImageBitmap(photos.get(position));
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView imageView;
        }
    }
}
