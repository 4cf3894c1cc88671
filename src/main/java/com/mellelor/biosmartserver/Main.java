/*
 * Starts the service and keeps one identification server running. The server needs both the
 * address from CommonParamCache and the providers of a started Spring context. Whichever comes
 * last starts it, and a later address change or a new context restarts it. The static fields are
 * guarded by the Main.class lock, which the constructor's block and the static synchronized method
 * both take.
 */
package com.mellelor.biosmartserver;

import com.mellelor.biosmartserver.db.SpringController;
import com.mellelor.biosmartserver.db.acs.ACSDataSourceConfiguration;
import com.mellelor.biosmartserver.db.acs.cache.CommonParamCache;
import com.mellelor.biosmartserver.db.local.provider.BioTemplateProvider;
import com.mellelor.biosmartserver.db.local.provider.EmployeeProvider;
import com.mellelor.biosmartserver.network.connection.BioIdentifierServer;
import com.mellelor.biosmartserver.network.controller.GateConnectionController;
import com.mellelor.biosmartserver.protocol.fingerprint.FP_Identifier;
import com.mellelor.biosmartserver.protocol.palmvein.PV_Identifier;

import java.net.InetSocketAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The service start, and the Spring application that SpringController starts once the gate login
 * gives the ACS database credentials. Each started context hands its providers to the
 * identification server, which is (re)started when the server address is known or changes.
 */
@SpringBootApplication
public class Main {
    private static final Logger LOGGER = LogManager.getLogger();
    private static BioIdentifierServer sIdentifierServer;
    private static EmployeeProvider sEmployeeProvider;
    private static BioTemplateProvider sTemplateProvider;

    public static void main(String[] args) {
        // Runs first, so the settings path property is set before any later step reads it.
        CommonConfiguration.get();
        // Both libraries are loaded before the SDK initialisation calls below.
        System.loadLibrary("fp_identifier");
        System.loadLibrary("pv_identifier");
        FP_Identifier.fp_init_sdk();
        PV_Identifier.pv_init_sdk();
        CommonParamCache.get().addListener(Main::startIdentifierServer);
        ACSDataSourceConfiguration.addListener(SpringController.get());
        LOGGER.info("main() Connecting to the gate server.");
        // Connects last, so both listeners are already registered when the gate connection starts.
        GateConnectionController.get().connect();
    }

    @Autowired
    public Main(final EmployeeProvider employeeProvider, final BioTemplateProvider templateProvider) {
        // Spring calls this once per started context; the new providers replace the old ones and
        // the server is restarted with them.
        synchronized (Main.class) {
            sEmployeeProvider = employeeProvider;
            sTemplateProvider = templateProvider;
            startIdentifierServer();
        }
    }

    private static synchronized void startIdentifierServer() {
        InetSocketAddress address = CommonParamCache.get().getServerAddress();
        // Only sEmployeeProvider is checked because both providers are set together under the same
        // lock.
        if (address == null || sEmployeeProvider == null) {
            return;
        }
        try {
            if (sIdentifierServer != null) {
                sIdentifierServer.stop();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored and a new server is still started.
            Thread.currentThread().interrupt();
        }
        LOGGER.info("startIdentifierServer() Starting the identification server on port " + address.getPort());
        sIdentifierServer = new BioIdentifierServer(sEmployeeProvider, sTemplateProvider, address.getPort());
        // run executes on a thread of its own, so this method returns without waiting for it.
        new Thread(sIdentifierServer::run, "BioIdentifierServer").start();
    }
}
