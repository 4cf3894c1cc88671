/*
 * Runs the Spring Boot context as a lazily created singleton, rebuilds it whenever database
 * credentials change, and hands out beans from whichever context is current. Context startup and
 * the data downloads queued by the nested DataUploader service share one single-thread executor.
 * As a result, a download requested while a context is starting runs only after startup returns.
 * Closing and starting the context happen under a common lock, but bean lookup does not take it.
 */
package com.mellelor.biosmartserver.db;

import com.mellelor.biosmartserver.CommonConfiguration;
import com.mellelor.biosmartserver.Main;
import com.mellelor.biosmartserver.db.acs.ACSDataSourceConfiguration;
import com.mellelor.biosmartserver.db.acs.DBChangesNotifier;
import com.mellelor.biosmartserver.db.acs.service.ACSBioDevicesService;
import com.mellelor.biosmartserver.db.acs.service.ACSEmployeeChecksumService;
import com.mellelor.biosmartserver.db.acs.service.CommonParamService;
import com.mellelor.biosmartserver.db.local.provider.BioTemplateProvider;
import com.mellelor.biosmartserver.task.BioDeviceTaskCreator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Service;

public class SpringController implements ACSDataSourceConfiguration.DBConfigListener {
    private static final Logger LOGGER = LogManager.getLogger();
    private static SpringController sInstance;
    /**
     * A single static thread runs both context startup and data downloads, so they never overlap
     * and run in submission order.
     */
    private static final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Set to true when a startup task begins; onDBCredentialsChanged uses it to decide whether a
     * context may exist to close.
     */
    private boolean isSpringRunning = false;
    /**
     * Held by both the credential handler and the startup task, so closing the old context and
     * building the new one never interleave.
     */
    private final Object mContextLock = new Object();
    private ConfigurableApplicationContext mContext;

    private SpringController() {
        LOGGER.trace("created.");
    }

    /**
     * Creates the instance on the first call; synchronizing the method keeps concurrent first
     * calls from creating two.
     */
    public static synchronized SpringController get() {
        if (sInstance == null) {
            sInstance = new SpringController();
        }

        return sInstance;
    }

    @Override
    public void onDBCredentialsChanged() {
        LOGGER.debug("onDBCredentialsChanged called.");
        // The old context is closed here under the lock, but the new one is only queued, so for a
        // while mContext still points at the closed context.
        synchronized (mContextLock) {
            if (isSpringRunning && (mContext != null)) {
                mContext.close();
            }
            startSpringBoot();
        }
    }

    @Nullable
    public BioDeviceTaskCreator getTaskCreator() {
        return getBean(BioDeviceTaskCreator.class);
    }

    @Nullable
    public BioTemplateProvider getTemplateProvider() {
        return getBean(BioTemplateProvider.class);
    }

    /**
     * Queues the startup and returns at once, so the caller gets no result and no exception from
     * it.
     */
    private void startSpringBoot() {
        LOGGER.debug("startSpringBoot() called.");
        mExecutor.execute(() -> {
            synchronized (mContextLock) {
                try {
                    isSpringRunning = true;
                    SpringApplicationBuilder application = new SpringApplicationBuilder(Main.class);
                    // Only the value true, ignoring case and surrounding spaces, starts the
                    // servlet web server; a missing or different value runs without a web layer.
                    String webProperty = CommonConfiguration.get().getProperty("localdb.registerServlet");
                    boolean isStartWeb = (webProperty != null) && webProperty.trim().equalsIgnoreCase("true");
                    application.web(isStartWeb ? WebApplicationType.SERVLET : WebApplicationType.NONE);

                    // Beans are built inside run() on this executor thread, so a download that
                    // DataUploader queues from init waits until this task ends.
                    mContext = application.run();
                } catch (Exception e) {
                    LOGGER.fatal("startSpringBoot() Unable to run spring boot.", e);
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Returns null while no context has been built, or when the lookup throws (for example for a
     * missing bean) after logging the error; it reads mContext without taking the lock.
     */
    @Nullable
    private <T> T getBean (@NotNull Class<T> cls) {
        LOGGER.debug("getBean() called. class: " + cls.getName());
        if (mContext == null){
            return null;
        }
        T result = null;
        try {
            result = mContext.getBean(cls);
        } catch (Exception e) {
            LOGGER.error(e);
        }

        return result;
    }

    /**
     * Spring-managed service that refreshes local data from the ACS database at startup and on
     * every change notification, always on the shared executor.
     */
    @Service
    private static class DataUploader implements DBChangesNotifier.DBChangesListener {
        private static final Logger LOGGER = LogManager.getLogger();
        private final CommonParamService mCommonParamService;
        private final ACSBioDevicesService mACSBioDevicesService;
        private final ACSEmployeeChecksumService mACSEmployeeChecksumService;

        @Autowired
        private DataUploader(final CommonParamService commonParamService,
                             final ACSBioDevicesService bioDevicesService,
                             final ACSEmployeeChecksumService employeeChecksumService) {
            LOGGER.trace("service created.");
            mCommonParamService = commonParamService;
            mACSBioDevicesService = bioDevicesService;
            mACSEmployeeChecksumService = employeeChecksumService;
        }

        /**
         * Registers for change notifications and then queues a first download, so data is fetched
         * once even if no change ever arrives.
         */
        @PostConstruct
        private void init() {
            LOGGER.trace("init() called.");
            DBChangesNotifier.get().addListener(this);
            downloadACSData();
        }

        @Override
        public void onDBChanges() {
            LOGGER.debug("onDBChanges() called.");
            downloadACSData();
        }

        /**
         * Runs the three downloads in a fixed order: common parameters, then bio devices, then
         * employee checksums. An exception from one skips the rest of that run and is only logged.
         * Repeated notifications queue separate runs that execute one after another.
         */
        private void downloadACSData() {
            LOGGER.debug("downloadACSData() called.");
            Runnable uploadTask = () -> {
                try {
                    mCommonParamService.downloadData();
                    mACSBioDevicesService.downloadData();
                    mACSEmployeeChecksumService.downloadData();
                } catch (Exception e) {
                    LOGGER.error("downloadACSData() Unable to get data.", e);
                }
            };

            mExecutor.execute(uploadTask);
        }

        @PreDestroy
        private void shutdown() {
            LOGGER.trace("shutdown() called.");
            // A closed context's services can download nothing, so its uploader stops listening.
            DBChangesNotifier.get().removeListener(this);
        }
    }
}
