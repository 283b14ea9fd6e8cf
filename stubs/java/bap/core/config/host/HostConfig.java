package bap.core.config.host;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;
import org.springframework.context.annotation.PropertySource;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.orm.hibernate5.support.OpenSessionInViewInterceptor;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Platform stand-in: the host's Spring configuration, in one context. DataSource from bap-host.properties (each key
 * may be overridden by a system property of the same name), Hibernate scanning "bap", the transaction manager that
 * Activiti shares, a component scan of "bap" (which finds the plug-in's BPMJavaConfig) and Spring MVC with JSP views.
 */
@Configuration
@EnableWebMvc
@EnableTransactionManagement
@PropertySource("classpath:bap-host.properties")
@ComponentScan(basePackages = "bap", nameGenerator = FullyQualifiedAnnotationBeanNameGenerator.class,
		excludeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = HostConfig.class))
public class HostConfig implements WebMvcConfigurer {

	@Bean
	public DataSource dataSource(@Value("${jdbc.driver}") String driver, @Value("${jdbc.url}") String url,
			@Value("${jdbc.username}") String username, @Value("${jdbc.password}") String password) {
		DriverManagerDataSource dataSource = new DriverManagerDataSource(url, username, password);
		dataSource.setDriverClassName(driver);
		return dataSource;
	}

	@Bean
	public LocalSessionFactoryBean sessionFactory(DataSource dataSource, @Value("${hibernate.dialect}") String dialect) {
		LocalSessionFactoryBean factory = new LocalSessionFactoryBean();
		factory.setDataSource(dataSource);
		factory.setPackagesToScan("bap");
		Properties properties = new Properties();
		properties.setProperty("hibernate.dialect", dialect);
		properties.setProperty("hibernate.hbm2ddl.auto", "update");
		properties.setProperty("hibernate.show_sql", "false");
		factory.setHibernateProperties(properties);
		return factory;
	}

	@Bean
	public HibernateTransactionManager transactionManager(SessionFactory sessionFactory, DataSource dataSource) {
		HibernateTransactionManager manager = new HibernateTransactionManager(sessionFactory);
		manager.setDataSource(dataSource);
		return manager;
	}

	/** Keeps the Hibernate session open while a view renders lazy relations. */
	@Bean
	public OpenSessionInViewInterceptor openSessionInViewInterceptor(SessionFactory sessionFactory) {
		OpenSessionInViewInterceptor interceptor = new OpenSessionInViewInterceptor();
		interceptor.setSessionFactory(sessionFactory);
		return interceptor;
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addWebRequestInterceptor(openSessionInViewInterceptor(null));
	}

	@Override
	public void configureViewResolvers(ViewResolverRegistry registry) {
		registry.jsp("/WEB-INF/views/", ".jsp");
	}

	@Override
	public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
		converters.add(0, new StringHttpMessageConverter(StandardCharsets.UTF_8));
	}
}
