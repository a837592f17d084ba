package ru.galtatra.etp.hsmgui;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the certificate authority: the HSM client, the database and the services, with the hourly
 * export of the signed log.
 */
@SpringBootApplication
@EnableScheduling
public class HsmGuiApplication {

    public static void main(String[] args) {
        SpringApplication.run(HsmGuiApplication.class, args);
    }
}
