/*
 * Marks a Spring configuration for the process module that imports every XML bean definition file
 * in the bpm xmlconfig classpath folder.
 */
package bap.plugins.bpm.config.javaconfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;

/**
 * 
 * @action	流程模块配置类
 */
@Configuration
@ImportResource("classpath:bap/plugins/bpm/config/xmlconfig/*.xml")
public class BPMJavaConfig {
	
	private final Logger log = LoggerFactory.getLogger(BPMJavaConfig.class);

}
