/*
 * Stand-in for the device DRM provisioning's backup callback (amazon.provision.BackupCallback).
 */
package amazon.provision;

public interface BackupCallback {
    void onSuccess();

    void onFailure(int errorCode);
}
