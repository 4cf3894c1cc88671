/*
 * Carries the data for putting one user onto a device: a code key, a name and an array of
 * biometric templates, each set after construction. Templates are handed out one at a time through
 * getNextTemplate, whose cursor resetStage rewinds before the base reset, so a retried task starts
 * again from the first template.
 */
package com.mellelor.biosmartserver.task.user;

import com.mellelor.biosmartserver.db.local.entity.BioSmartDevice;
import com.mellelor.biosmartserver.db.local.entity.BioTemplate;
import com.mellelor.biosmartserver.db.local.entity.CodeKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserAddTask extends UserOnDeviceTask {

    private CodeKey codeKey;
    private String name;
    private BioTemplate[] templates;
    private int nextTemplateIndex = 0;

    public UserAddTask(@NotNull BioSmartDevice device, int empID, byte[] empIDOnDevice) {
        super(device, empID, empIDOnDevice);
    }

    public void setCodeKey(@NotNull CodeKey codeKey) {
        this.codeKey = codeKey;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTemplates(@NotNull BioTemplate[] templates) {
        this.templates = templates;
    }

    @Override
    public int getEmpID() {
        return empID;
    }

    public CodeKey getCodeKey() {
        return codeKey;
    }

    @NotNull
    public String getName() {
        // A null name reads as an empty string, so this getter never returns null.
        return name == null ? "" : name;
    }

    @NotNull
    public BioTemplate[] getTemplates() {
        // Without templates set, each call returns a new empty array rather than null.
        return templates == null ? new BioTemplate[0] : templates;
    }

    @Nullable
    public BioTemplate getNextTemplate() {
        // Returns the templates in order, advancing the cursor. For example, with two templates it
        // yields index 0, then index 1, then null on every later call until resetStage.
        if (templates == null || nextTemplateIndex >= templates.length) return null;
        return templates[nextTemplateIndex++];
    }

    @Override
    public void resetStage() {
        nextTemplateIndex = 0;
        super.resetStage();
    }

    @Override
    public String toString() {
        return super.toString() + ", codeKey: " + codeKey + ", name: " + name + ", templates count: " + (templates == null ? 0 : templates.length);
    }
}
