package com.mellelor.biosmartserver.db.local.provider;

import com.mellelor.biosmartserver.common.Callback;
import com.mellelor.biosmartserver.db.local.callback.IDevicesChangesListener;
import com.mellelor.biosmartserver.db.local.entity.BioSmartDevice;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for device storage; keeps the listener list and fires change events, while subclasses
 * decide where devices live.
 */
public abstract class BioSmartDeviceProvider {

    private static final Logger LOGGER = LogManager.getLogger();

    private final Callback<IDevicesChangesListener> mCallback = new Callback<>();

    /**
     * Add listener for Devices modifying events
     */
    public void addListener(@NotNull final IDevicesChangesListener listener) {
        // Logs only the listener's class name, not the listener itself.
        LOGGER.debug("addListener() called. listener class: " + listener.getClass().getName());

        mCallback.addListener(listener);
    }

    /**
     * Notify that devices with ids={@code deletedIds} was deleted
     */
    protected void notifyDeleted(@NotNull final Set<Integer> deletedIds) {
        // Listeners get the same set instance that was passed in, not a copy.
        LOGGER.debug("notifyDeleted() called. Deleted devices id set: " + deletedIds.toString());

        // Every registered listener receives onDevicesDelete with the full id set in one call.
        mCallback.notifyAllListeners(l -> l.onDevicesDelete(deletedIds));
    }

    /**
     * Notify that devices as {@code insertedDevices} list was inserted
     */
    protected void notifyInserted(@NotNull final List<BioSmartDevice> insertedDevices) {
        LOGGER.debug("notifyInserted() called. Inserted devices count: " + insertedDevices.size());

        // Inserts are reported through onDevicesUpdate; listeners see no separate insert callback
        // for devices.
        mCallback.notifyAllListeners(l -> l.onDevicesUpdate(insertedDevices));
    }

    @NotNull
    public abstract List<BioSmartDevice> getAllDevices();

    @NotNull
    public abstract Map<Integer, BioSmartDevice> getAllDevicesMap();

    @Nullable
    public abstract BioSmartDevice getDeviceById(int deviceID);

    /**
     * Looks a device up by its network address and port.
     */
    @Nullable
    public abstract BioSmartDevice getBioDevice(String address, int port);

    /**
     * Saves list of devices in DB
     *
     * @return List of saved entities
     */
    public abstract List<BioSmartDevice> saveDevices(@NotNull List<BioSmartDevice> devices);

    /**
     * Deletes list of devices from DB by device identifiers
     */
    public abstract void deleteDevices(@NotNull Set<Integer> deviceIdentifiers);
}
