/*
 * Spring configuration that wires the local data providers in two layers. For devices, device
 * status, templates and staff, a file provider is built on its repository. When the cache switches
 * allow it, a cache provider constructed around that file provider is added on top. Cache beans
 * are marked @Primary, so where an injection point could take either bean the cache one is chosen;
 * with caching switched off only the file provider bean exists. Checksums have no cache layer, and
 * their file provider is itself the primary bean.
 */
package com.mellelor.biosmartserver.db.local.provider;

import com.mellelor.biosmartserver.db.local.provider.cache.BioSmartDeviceCacheProvider;
import com.mellelor.biosmartserver.db.local.provider.cache.BioSmartDeviceStatusCacheProvider;
import com.mellelor.biosmartserver.db.local.provider.cache.BioTemplateCacheProvider;
import com.mellelor.biosmartserver.db.local.provider.cache.EmployeeCacheProvider;
import com.mellelor.biosmartserver.db.local.provider.file.BioSmartDeviceFileProvider;
import com.mellelor.biosmartserver.db.local.provider.file.BioSmartDeviceStatusFileProvider;
import com.mellelor.biosmartserver.db.local.provider.file.BioTemplateFileProvider;
import com.mellelor.biosmartserver.db.local.provider.file.EmployeeChecksumFileProvider;
import com.mellelor.biosmartserver.db.local.provider.file.EmployeeFileProvider;
import com.mellelor.biosmartserver.db.local.repository.BioDeviceStatusRepository;
import com.mellelor.biosmartserver.db.local.repository.BioSmartDeviceRepository;
import com.mellelor.biosmartserver.db.local.repository.BioTemplateRepository;
import com.mellelor.biosmartserver.db.local.repository.EmployeeChecksumRepository;
import com.mellelor.biosmartserver.db.local.repository.EmployeeRepository;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.PropertySource;

/**
 * The localdb cache switches are read from the file named by the ext.localDB.spring.config
 * property; if that file is absent startup continues and unset switches fall back to their true
 * defaults.
 */
@Configuration
@PropertySource(value = "file:${ext.localDB.spring.config}", ignoreResourceNotFound = true)
@ComponentScan(basePackages = {"com.mellelor.biosmartserver.db.local"})
public class DataProviderResolver {

    private static final Logger LOGGER = LogManager.getLogger();

    @Bean
    @Primary
    @ConditionalOnExpression("${localdb.CacheAll:true} && ${localdb.CacheBioDevices:true}")
    public BioSmartDeviceCacheProvider getBioSmartDeviceCacheProvider(@Autowired final BioSmartDeviceFileProvider fileProvider) {
        return new BioSmartDeviceCacheProvider(fileProvider);
    }

    // Registered unconditionally, because the cache provider, whenever it is created, is
    // constructed around this bean.
    @Bean
    public BioSmartDeviceFileProvider getBioSmartDeviceFileProvider(@Autowired final BioSmartDeviceRepository repo) {
        return new BioSmartDeviceFileProvider(repo);
    }

    @Bean
    @Primary
    @ConditionalOnExpression("${localdb.CacheAll:true} && ${localdb.CacheBioDeviceStatus:true}")
    public BioSmartDeviceStatusCacheProvider getBioSmartDeviceStatusCacheProvider(@Autowired final BioSmartDeviceStatusFileProvider fileProvider) {
        return new BioSmartDeviceStatusCacheProvider(fileProvider);
    }

    @Bean
    public BioSmartDeviceStatusFileProvider getBioSmartDeviceStatusFileProvider(@Autowired final BioDeviceStatusRepository repo) {
        return new BioSmartDeviceStatusFileProvider(repo);
    }

    @Bean
    @Primary
    @ConditionalOnExpression("${localdb.CacheAll:true} && ${localdb.CacheTemplates:true}")
    public BioTemplateCacheProvider getBioTemplateCacheProvider(@Autowired final BioTemplateFileProvider fileProvider) {
        return new BioTemplateCacheProvider(fileProvider);
    }

    @Bean
    public BioTemplateFileProvider getBioTemplateFileProvider(@Autowired final BioTemplateRepository repo) {
        return new BioTemplateFileProvider(repo);
    }

    @Bean
    @Primary
    public EmployeeChecksumProvider getEmpChecksumFileProvider(@Autowired final EmployeeChecksumRepository repo) {
        return new EmployeeChecksumFileProvider(repo);
    }

    @Bean
    @Primary
    @ConditionalOnExpression("${localdb.CacheAll:true} && ${localdb.CacheStaff:true}")
    public EmployeeProvider getEmployeeCacheProvider(@Autowired final EmployeeFileProvider fileProvider) {
        return new EmployeeCacheProvider(fileProvider);
    }

    @Bean
    public EmployeeFileProvider getEmployeeFileProvider(@Autowired final EmployeeRepository repo) {
        return new EmployeeFileProvider(repo);
    }

}
