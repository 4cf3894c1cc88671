/*
 * Builds a separate MySQL data source, a Hibernate entity manager factory and a JPA transaction
 * manager for the entities and repositories under this package, so they use their own database
 * connection. Connection settings live in static fields. setCredentials checks new settings,
 * replaces those fields and then tells every registered DBConfigListener. The data source reads
 * the fields only when its bean method runs, so a data source that is already built keeps the old
 * settings. Listeners are how the rest of the program learns that it should rebuild or reconnect.
 */
package com.mellelor.biosmartserver.db.acs;

import com.mellelor.biosmartserver.common.Callback;

import java.util.Properties;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Configures access to ACS Database
 */
@Configuration
@PropertySource({"classpath:application.properties"})
@EnableJpaRepositories(
        basePackages = "com.mellelor.biosmartserver.db.acs",
        entityManagerFactoryRef = "acsDBEntityManagerFactory",
        transactionManagerRef = "acsDBTransactionManager"
)
public class ACSDataSourceConfiguration {
    private static final Logger LOGGER = LogManager.getLogger();
    private final Environment env;

    // Static, so one listener list is shared by the static setCredentials and addListener, whether
    // or not the configuration bean exists yet.
    private static final Callback<DBConfigListener> mCallback = new Callback<>();

    // Defaults used until setCredentials runs; only DATABASE is fixed.
    private static String HOST = "127.0.0.1";
    private static final String DATABASE = "TC-DB-MAIN";
    private static String USER = "root";
    private static String PASSWORD = "";
    private static int PORT = 3305;

    @Autowired
    public ACSDataSourceConfiguration(final Environment env) {
        this.env = env;
    }

    @Bean
    public LocalContainerEntityManagerFactoryBean acsDBEntityManagerFactory() {
        LocalContainerEntityManagerFactoryBean em = new LocalContainerEntityManagerFactoryBean();
        // In a @Configuration class, this call goes through the bean proxy and returns the
        // container's data source bean, not a second pool.
        em.setDataSource(acsDataSource());
        em.setPackagesToScan("com.mellelor.biosmartserver.db.acs");
        HibernateJpaVendorAdapter vendorAdapter = new HibernateJpaVendorAdapter();
        em.setJpaVendorAdapter(vendorAdapter);
        Properties properties = new Properties();
        // Prevent destruction and regeneration of tables in db, after session factory initialization
        properties.setProperty("hibernate.hbm2ddl.auto", "none");
        em.setJpaProperties(properties);

        return em;
    }

    @Bean
    public DataSource acsDataSource() {
        DataSourceBuilder dataSourceBuilder = DataSourceBuilder.create();
        dataSourceBuilder.driverClassName("com.mysql.cj.jdbc.Driver");
        dataSourceBuilder.url(String.format("jdbc:mysql://%1$s:%2$d/%3$s?serverTimezone=UTC", HOST, PORT, DATABASE));
        dataSourceBuilder.username(USER);
        dataSourceBuilder.password(PASSWORD);
        return dataSourceBuilder.build();
    }

    @Bean
    public PlatformTransactionManager acsDBTransactionManager() {
        JpaTransactionManager transactionManager = new JpaTransactionManager();
        transactionManager.setEntityManagerFactory(
                acsDBEntityManagerFactory().getObject());
        return transactionManager;
    }

    public static void setCredentials(
            @NotNull String host,
            int port,
            @NotNull String user,
            @NotNull String password
    ) {
        // Rejects an empty host, an empty user, or a port outside 1..65535; the password may be
        // empty. On rejection the error is logged and thrown, and the old values stay in place.
        if (host.isEmpty() || port <= 0 || port > 65535 || user.isEmpty()) {
            String msg = String.format("Bad credentials: host=%1$s, port=%2$d, user=%3$s", host, port, user);
            LOGGER.fatal(msg);
            throw new IllegalArgumentException(msg);
        }

        HOST = host;
        PORT = port;
        USER = user;
        PASSWORD = password;
        // Listeners run only after all four fields hold the new values, so they never see
        // half-updated settings.
        mCallback.notifyAllListeners(DBConfigListener::onDBCredentialsChanged);
    }

    public static void addListener(@NotNull DBConfigListener listener) {
        LOGGER.debug("addListener() called by " + listener.getClass().getName());
        mCallback.addListener(listener);
    }

    // Implemented by code that must react when setCredentials accepts new connection settings.
    public interface DBConfigListener {
        void onDBCredentialsChanged();
    }
}
