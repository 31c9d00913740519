/*
 * Merges two sources of settings. The YAML file is read once in the constructor and the
 * Environment arrives later through setEnvironment; each lookup asks the Environment first and
 * falls back to the file.
 */
package io.gitee.declear.dec.cloud.common.property;

import io.gitee.declear.dec.cloud.common.constants.Constants;

import java.util.Properties;

import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;

/**
 * The node's settings: dec-cloud.yml on the classpath, overridden by the Spring Environment (command line,
 * system properties, application.yml), so one jar starts as several nodes.
 */
public class PropertiesManager implements EnvironmentAware {

    private final Properties properties = new Properties();

    private Environment environment;

    public PropertiesManager() {
        ClassPathResource resource = new ClassPathResource(Constants.DEC_CLOUD_YML_FILE);
        if (resource.exists()) {
            YamlPropertiesFactoryBean yamlFactory = new YamlPropertiesFactoryBean();
            yamlFactory.setResources(resource);
            // YamlPropertiesFactoryBean flattens nested YAML into dotted keys, so type nested
            // under dec and cloud becomes dec.cloud.type; without the file, only Environment
            // values are found.
            properties.putAll(yamlFactory.getObject());
        }
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public String getProperty(String key) {
        // Until setEnvironment has run, only file values are seen; after that, --port=9090 on the
        // command line wins over port 8080 in the file.
        String value = environment == null ? null : environment.getProperty(key);
        return value != null ? value : properties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value != null ? value : defaultValue;
    }
}
