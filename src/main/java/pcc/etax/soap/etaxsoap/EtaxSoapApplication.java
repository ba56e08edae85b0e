/*
 * Starts the Spring Boot application, which scans this package and those below it for components
 * and configuration.
 */
package pcc.etax.soap.etaxsoap;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class EtaxSoapApplication {

	public static void main(String[] args) {
		SpringApplication.run(EtaxSoapApplication.class, args);
	}

}
