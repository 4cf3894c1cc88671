/*
 * Builds the local DB chain of three beans: the H2 data source, the Hibernate entity manager
 * factory over it, and the JPA transaction manager over that. The repositories of the db.local
 * package are bound to the last two by the bean names in @EnableJpaRepositories, so renaming one
 * of those bean methods breaks that link. All three are @Primary, so an injection point that names
 * no bean gets these.
 */
package com.mellelor.biosmartserver.db.local;

import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Configures the local H2 file database, whose JDBC URL is the setting localdb.url. Its tables are
 * created or updated at start.
 */
@Configuration
@EnableJpaRepositories(
        basePackages = "com.mellelor.biosmartserver.db.local",
        entityManagerFactoryRef = "localDBEntityManagerFactory",
        transactionManagerRef = "localDBTransactionManager"
)
public class LocalDataSourceConfiguration {
    private final Environment env;

    @Autowired
    public LocalDataSourceConfiguration(final Environment env) {
        this.env = env;
    }

    @Bean
    @Primary
    public LocalContainerEntityManagerFactoryBean localDBEntityManagerFactory() {
        LocalContainerEntityManagerFactoryBean em = new LocalContainerEntityManagerFactoryBean();
        em.setDataSource(localDataSource());
        // Entities are scanned from the same package as the repositories.
        em.setPackagesToScan("com.mellelor.biosmartserver.db.local");
        em.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
        Properties properties = new Properties();
        // update creates missing tables and columns at start and keeps existing rows.
        properties.setProperty("hibernate.hbm2ddl.auto", "update");
        properties.setProperty("hibernate.dialect", LocalDBDialect.class.getName());
        em.setJpaProperties(properties);
        return em;
    }

    @Bean
    @Primary
    public DataSource localDataSource() {
        DataSourceBuilder<?> dataSourceBuilder = DataSourceBuilder.create();
        dataSourceBuilder.driverClassName("org.h2.Driver");
        // getRequiredProperty throws when localdb.url is missing, so the context fails to start
        // instead of opening some default database.
        dataSourceBuilder.url(env.getRequiredProperty("localdb.url"));
        dataSourceBuilder.username("sa");
        dataSourceBuilder.password("");
        return dataSourceBuilder.build();
    }

    @Bean
    @Primary
    public PlatformTransactionManager localDBTransactionManager() {
        JpaTransactionManager transactionManager = new JpaTransactionManager();
        // In a @Configuration class this call returns the container's factory bean, not a new one,
        // so the transaction manager and the repositories share one factory.
        transactionManager.setEntityManagerFactory(localDBEntityManagerFactory().getObject());
        return transactionManager;
    }
}
