// Stands in for com.yanzhenjie.permission.PermissionListener of AndPermission (no served version
// has the members the code calls; see AndPermission.java here).
package com.yanzhenjie.permission;

import java.util.List;

public interface PermissionListener {

    void onSucceed(int requestCode, List<String> grantPermissions);

    void onFailed(int requestCode, List<String> deniedPermissions);
}
