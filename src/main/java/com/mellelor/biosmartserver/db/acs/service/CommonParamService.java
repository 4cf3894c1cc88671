/*
 * Reads the host and port of the biometric identification server from two ACS parameter tables. It
 * stores the resulting socket address in the shared CommonParamCache. If either value is missing
 * or out of range, it logs an error and leaves the cached address unchanged.
 */
package com.mellelor.biosmartserver.db.acs.service;

import com.mellelor.biosmartserver.db.acs.cache.CommonParamCache;
import com.mellelor.biosmartserver.db.acs.entity.CommonParamB;
import com.mellelor.biosmartserver.db.acs.entity.CommonParamI;
import com.mellelor.biosmartserver.db.acs.repository.ACSParamBRepository;
import com.mellelor.biosmartserver.db.acs.repository.ACSParamIRepository;

import java.net.InetSocketAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service that manages updating of ACS related parameters.
 *
 */
@Service
public class CommonParamService implements ACSService {
    private static final Logger LOGGER = LogManager.getLogger();

    private final ACSParamBRepository mParamBRepository;
    private final ACSParamIRepository mParamIRepository;

    @Autowired
    public CommonParamService(final ACSParamBRepository paramBRepo, final ACSParamIRepository paramIRepo) {
        LOGGER.trace("service created.");
        mParamBRepository = paramBRepo;
        mParamIRepository = paramIRepo;
    }

    @Override
    public void downloadData() throws IllegalStateException, IllegalArgumentException {
        LOGGER.debug("downloadData() called.");
        // A missing parameter row becomes null instead of raising an error.
        CommonParamB hostParam = mParamBRepository.findById("BIOSMART_SERVER_IP").orElse(null);
        CommonParamI portParam = mParamIRepository.findById("BIOSMART_SERVER_PORT").orElse(null);
        String host = hostParam != null && hostParam.getValue() != null ? hostParam.getValue() : null;
        // A missing port row becomes -1, which then fails the range check below.
        int port = portParam == null ? -1 : portParam.getValue();
        if (host != null && !host.isEmpty() && port >= 0 && port <= 65535) {
            // InetSocketAddress tries to resolve the host name. If that fails, it still creates an
            // address, which is marked unresolved.
            InetSocketAddress address = new InetSocketAddress(host, port);
            // Replaces any address cached by an earlier call.
            CommonParamCache.get().setServerAddress(address);
        } else {
            LOGGER.error("downloadData() Got wrong ip parameters of biometrics identification server.");
        }
    }

}
