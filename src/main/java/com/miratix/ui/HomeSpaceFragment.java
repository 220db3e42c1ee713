/*
 * Lists the user's uploaded files with a disk-size line, and lets the user upload a file or a
 * photo, delete a file, open it in a browser, or share it. Every change ends in
 * requestSpaceDetail: the initial load, pull-to-refresh, a finished upload and a confirmed delete.
 * Its response goes to updateSpaceDetail, which rebuilds the shared files list, the adapter, the
 * size text and the empty-state switch. An upload starts with a click and a permission request.
 * onGranted then opens either the LFilePicker activity, whose result comes back in
 * onActivityResult, or PickImgHelper's dialog, and both paths end in onFileSelected. Sharing goes
 * through selectShareTypeWindow, whose confirm callback shares fileToShare.
 */
package com.miratix.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miratix.R;
import com.miratix.base.BaseFragment;
import com.miratix.dialog.BaseSelectWindow;
import com.miratix.dialog.ChooseLinkGroupWindow;
import com.miratix.dialog.CommonDialog;
import com.miratix.entity.rsp.FileUploadRsp;
import com.miratix.entity.rsp.UserSpaceDetailRsp;
import com.miratix.manager.BizUtils;
import com.miratix.manager.PickImgHelper;
import com.miratix.manager.UIHelper;
import com.miratix.request.BaseRsp;
import com.miratix.request.RequestAgent;
import com.miratix.request.SimpleRspHandler;
import com.miratix.utils.CollectionUtils;
import com.miratix.utils.PermissionHelper;
import com.miratix.utils.ToastUtil;
import com.miratix.utils.Utils;
import com.miratix.widget.BaseRecyclerAdapter;
import com.miratix.widget.BaseRecyclerViewHolder;
import com.miratix.widget.BaseRefreshLayout;
import com.google.gson.Gson;
import com.leon.lfilepickerlibrary.LFilePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own click, permission-result and refresh listener, so onClick, onGranted and
 * onRefresh are all entered from outside callbacks.
 */
public class HomeSpaceFragment extends BaseFragment implements View.OnClickListener, PermissionHelper.OnPermissionResultListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Labels for the share-type window; only SHARE_TYPE_TO_OTHER_APP is put into that window's
     * list.
     */
    public static final String SHARE_TYPE_TO_OTHER_APP = "Open with other apps";
    public static final String SHARE_TYPE_TO_LINK_GROUP = "Share to my file card";
    /**
     * The two permission codes tell onGranted which flow the user started.
     */
    private static final int PERMISSION_REQUEST_CODE_PICK_IMG = 1002;
    private static final int PERMISSION_REQUEST_CODE_PICK_FILE = 1001;
    /**
     * Lets onActivityResult tell the file picker's result apart from results meant for
     * PickImgHelper.
     */
    private static final int ACTIVITY_RESULT_REQUEST_CODE_PICK_FILE = 2001;
    /**
     * Custom extra key under which shareTo puts the whole FileInfo as JSON.
     */
    private static final String EXTRA_STR_FULL_FILE_INFO = "extra_full_file_info";

    private UserSpaceDetailRsp userSpaceDetailRsp;

    private BaseRecyclerAdapter<UserSpaceDetailRsp.FileInfo> fileAdapter;

    /**
     * Reused for every response: cleared, refilled and handed to the adapter in updateSpaceDetail.
     */
    private List<UserSpaceDetailRsp.FileInfo> files = new ArrayList<>();
    private ImageView ivAdd;
    private TextView tvSpace;
    // 就是快捷列表了，也就是之前的ListView的改成RecyclerView
    private RecyclerView rcvMain;

    private CommonDialog commonDialog;
    private PickImgHelper pickImgHelper;
    private View layoutNothing;
    private BaseRefreshLayout refreshLayout;
    /**
     * Read by the share-type window's confirm callback; shareTo returns at once while it is null.
     */
    private UserSpaceDetailRsp.FileInfo fileToShare;

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_space;
    }

    @Override
    protected void initWidget(final View view) {
        layoutNothing = view.findViewById(R.id.layout_nothing);
        // The empty-state layout is shared, so its texts are set here and its button is hidden.
        TextView tv = layoutNothing.findViewById(R.id.text1);
        tv.setText(R.string.no_files);
        tv = layoutNothing.findViewById(R.id.text2);
        tv.setText(R.string.upload_album_file);
        tv = layoutNothing.findViewById(R.id.button);
        tv.setVisibility(View.GONE);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);

        rcvMain = view.findViewById(R.id.rcv_main);
        ivAdd = view.findViewById(R.id.iv_add);
        tvSpace = view.findViewById(R.id.tv_space);
        ivAdd.setOnClickListener(this);
        view.findViewById(R.id.iv_camera).setOnClickListener(this);
        // The adapter starts with an empty list, which updateSpaceDetail replaces with files.
        fileAdapter = new BaseRecyclerAdapter<UserSpaceDetailRsp.FileInfo>(R.layout.item_space_file, new ArrayList<UserSpaceDetailRsp.FileInfo>()) {
            @Override
            protected void convert(int position, BaseRecyclerViewHolder holder, final UserSpaceDetailRsp.FileInfo itemData) {
                super.convert(position, holder, itemData);
                ImageView ivSymbol = holder.getView(R.id.iv_symbol);
                // The icon is chosen in order: thumbnail URL, then the file type's icon URL, then
                // a local drawable picked from the file name. Example: no thumbnail and a null
                // fileType with name "a.pdf" gives BizUtils.getFileIconRes("a.pdf").
                if (!TextUtils.isEmpty(itemData.thumbnailUrl)) {
                    UIHelper.loadPicSafely(mContext, itemData.thumbnailUrl, -1, ivSymbol);
                } else {
                    if (itemData.fileType != null && !TextUtils.isEmpty(itemData.fileType.icon)) {
                        UIHelper.loadPicSafely(mContext, itemData.fileType.icon, -1, ivSymbol);
                    } else {
                        ivSymbol.setImageResource(BizUtils.getFileIconRes(itemData.name));

                    }
                }
                TextView tvItem = holder.getView(R.id.tv_name);
                tvItem.setText(itemData.name);
                tvItem = holder.getView(R.id.tv_size);
                // The raw size is turned into readable text by BizUtils.readableFileSize.
                tvItem.setText(BizUtils.readableFileSize(itemData.size));
                holder.getView(R.id.iv_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // One dialog serves all rows, so each delete tap rebinds the confirm
                        // listener to this row's itemData; confirming deletes the file of the last
                        // row tapped.
                        commonDialog.setTitle(R.string.delete);
                        commonDialog.setContent(getString(R.string.sure_delete_the_file));
                        commonDialog.setOnConfirmClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog is dismissed and the list reloaded only on a correct
                                // result; on failure the dialog stays open.
                                RequestAgent.getInstance().deleteFile(itemData.id, new SimpleRspHandler<UserSpaceDetailRsp.DiskDetail>() {
                                    @Override
                                    protected void onCorrectResult(BaseRsp<UserSpaceDetailRsp.DiskDetail> response, UserSpaceDetailRsp.DiskDetail body) {
                                        requestSpaceDetail();
                                        commonDialog.dismiss();
                                    }
                                });
                            }
                        });
                        commonDialog.show();
                    }
                });
                //Set file onclick
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening a file passes its url to Utils.goBrowser.
                        Utils.goBrowser(mContext, itemData.url);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        fileToShare = itemData;
                        selectShareTypeWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                        return true;
                    }
                });
            }
        };
        rcvMain.setLayoutManager(new LinearLayoutManager(mContext));
        rcvMain.setAdapter(fileAdapter);
    }

    @Override
    protected void doInitializationJob() {
        pickImgHelper = new PickImgHelper(this);
        pickImgHelper.setNeedCrop(false, false);
        //request space detail
        requestSpaceDetail();
        //init window
        initWindow();
        // Built once here; its callback reads fileToShare at confirm time, not at creation.
        initSelectShareTypeWindow();
    }

    private void initWindow() {
        commonDialog = new CommonDialog(mContext);
    }

    private BaseSelectWindow selectShareTypeWindow;

    private void initSelectShareTypeWindow() {
        selectShareTypeWindow = new BaseSelectWindow(getContext());
        List<String> list = new ArrayList<>();
        list.add(SHARE_TYPE_TO_OTHER_APP);
        // The window offers a single option, so every confirm leads to the same share path.
        selectShareTypeWindow.update(list);
        selectShareTypeWindow.setCallback(new BaseSelectWindow.Callback() {
            @Override
            public void onConfirm(int position, String name) {
                // Position and name are ignored; the file shared is whatever fileToShare holds at
                // that moment.
                shareTo(fileToShare);
            }
        });
    }

    private ChooseLinkGroupWindow chooseLinkGroupWindow;

    private void initChooseLinkGroupWindow() {
    }

    private void requestSpaceDetail() {
        RequestAgent.getInstance().getDiskAndFiles(new SimpleRspHandler<UserSpaceDetailRsp>() {
            @Override
            protected void onCorrectResult(BaseRsp<UserSpaceDetailRsp> response, UserSpaceDetailRsp body) {
                updateSpaceDetail(body);
            }
        });
    }

    private void updateSpaceDetail(UserSpaceDetailRsp body) {
        userSpaceDetailRsp = body;
        // Clearing first means a response with null or empty files leaves an empty list instead of
        // keeping stale entries.
        files.clear();
        if (!CollectionUtils.isEmpty(userSpaceDetailRsp.files)) {
            files.addAll(userSpaceDetailRsp.files);
        }
        fileAdapter.setData(files);
        fileAdapter.notifyDataSetChanged();
        // The text is formatted from diskDetail.diskSize, so the response's diskDetail must be
        // present.
        tvSpace.setText(getString(R.string.can_upload_files_size, BizUtils.readableFileSize(userSpaceDetailRsp.diskDetail.diskSize)));
        // Shows either the empty-state layout or the list, never both.
        if (CollectionUtils.isEmpty(userSpaceDetailRsp.files)) {
            layoutNothing.setVisibility(View.VISIBLE);
            rcvMain.setVisibility(View.GONE);
        } else {
            layoutNothing.setVisibility(View.GONE);
            rcvMain.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_add:
                // The file flow asks for the storage permissions; the camera flow also adds
                // CAMERA. The result comes back to onGranted with the same code.
                requestPermissionResult(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE_PICK_FILE);
                break;
            case R.id.iv_camera:
                requestPermissionResult(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE_PICK_IMG);
                break;
            default:
                break;
        }
    }

    @Override
    public void onGranted(int requestCode) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_PICK_FILE:
                // Set up for one file at a time, with a size limit of 100 * 1024 * 1024 =
                // 104,857,600 bytes; the result returns with
                // ACTIVITY_RESULT_REQUEST_CODE_PICK_FILE.
                new LFilePicker()
                        .withActivity(getActivity())
                        .withRequestCode(ACTIVITY_RESULT_REQUEST_CODE_PICK_FILE)
                        .withStartPath("/storage/emulated/0")//指定初始显示路径
                        .withIsGreater(false)//过滤文件大小 小于指定大小的文件
                        .withMaxNum(1)
                        .withMutilyMode(false)
                        .withFileSize(100 * 1024 * 1024)//指定文件大小为100M
                        .start();
                break;
            case PERMISSION_REQUEST_CODE_PICK_IMG:
                pickImgHelper.showPickImgDialog(1000, 1000, new PickImgHelper.OnPickResultListener() {
                    @Override
                    public void onPickResult(String filePath) {
                        // An empty path ends the photo flow without uploading.
                        if (TextUtils.isEmpty(filePath)) {
                            return;
                        }
                        onFileSelected(filePath);
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is offered to pickImgHelper first so the photo flow can finish; the
        // picker's result is then checked separately.
        pickImgHelper.receiveActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == ACTIVITY_RESULT_REQUEST_CODE_PICK_FILE) {
            // Only the first path is used, since the picker is limited to one file.
            List<String> list = data.getStringArrayListExtra("paths");
            onFileSelected(list.get(0));
        }
    }

    private void onFileSelected(String path) {
        ToastUtil.showDBGToast(mContext, "The selected path is:" + path);
        // The loading indicator stays until onFinished, which runs on success or failure; the list
        // reloads only on a correct result.
        showLoading();
        RequestAgent.getInstance().uploadFile(new File(path), new SimpleRspHandler<FileUploadRsp>() {
            @Override
            protected void onCorrectResult(BaseRsp<FileUploadRsp> response, FileUploadRsp body) {
                requestSpaceDetail();
            }

            @Override
            protected void onFinished(boolean success) {
                super.onFinished(success);
                hideLoading();
            }
        });
    }

    public void shareTo(UserSpaceDetailRsp.FileInfo fileData) {
        if (fileData == null) {
            return;
        }
        // Sends a text/plain share whose text is the file url, with the full FileInfo as JSON in
        // the custom extra. FLAG_ACTIVITY_NEW_TASK goes with starting the chooser from mContext.
        Gson gson = new Gson();
        String extraStr = gson.toJson(fileData);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
        intent.putExtra(Intent.EXTRA_TITLE, fileData.name);
        intent.putExtra(Intent.EXTRA_TEXT, fileData.url);
        intent.putExtra(EXTRA_STR_FULL_FILE_INFO, extraStr);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(Intent.createChooser(intent, getString(R.string.str_choose)));
    }

    @Override
    public void onRefresh() {
        // The refresh spinner stops at once instead of waiting for the reply.
        refreshLayout.setRefreshing(false);
        requestSpaceDetail();
    }
}
