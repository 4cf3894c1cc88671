/*
 * Checks that a user task that has been replaced in the holder by a newer task of the same class
 * for the same user cannot remove that replacement when it later asks to be removed.
 */
package com.mellelor.biosmartserver.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mellelor.biosmartserver.db.local.entity.BioSmartDevice;
import com.mellelor.biosmartserver.db.local.entity.CodeKey;
import com.mellelor.biosmartserver.task.user.UserAddTask;
import com.mellelor.biosmartserver.task.user.UserOnDeviceTask;

import java.util.Set;

import org.junit.jupiter.api.Test;

class BioDeviceTaskHolderTest {

    @Test
    void finishedTaskDoesNotRemoveTheTaskThatReplacedIt() {
        BioSmartDevice device = new BioSmartDevice(1, 1, "127.0.0.1", 3401);
        BioDeviceTaskHolder holder = new BioDeviceTaskHolder(device);
        UserAddTask running = new UserAddTask(device, 7, new byte[4]);
        UserAddTask newer = new UserAddTask(device, 7, new byte[4]);
        // The two tasks are built alike and differ only in the first value of their code keys.
        running.setCodeKey(new CodeKey(1, 0, 0x12345618L));
        newer.setCodeKey(new CodeKey(2, 0, 0x12345618L));
        holder.addUserTasks(7, Set.of(running));
        holder.addUserTasks(7, Set.of(newer)); // one task per class: the newer replaces the running one

        // This gives false because the running task is no longer held, and the newer task for user
        // 7 stays in place as the only one.
        assertFalse(holder.removeUserTask(running));
        Set<UserOnDeviceTask> tasks = holder.getUserTasks(7);
        assertEquals(1, tasks.size());
        assertSame(newer, tasks.iterator().next());
    }
}
