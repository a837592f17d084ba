/*
 * Builds the single HSM client bean from the HSM_ADDRESS, HSM_PORT and LMK_ID values that
 * SettingService returns. The port and LMK id are parsed as integers.
 */
package ru.galtatra.etp.hsmgui.impl.service.core.config;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

import ru.galtatra.common.crypto.payshield9000.IPayShield9000;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Exception;
import ru.galtatra.common.crypto.payshield9000.PayShield9000Utils;
import ru.galtatra.etp.hsmgui.core.service.core.SettingService;

@Configuration
public class HSMConfiguration {

	@Autowired
	private SettingService settingService;
	/**
	 * Passed unchanged as the third argument of PayShield9000Utils.initHsm.
	 */
	private static final boolean PCI_HSM_COMPLIANCE = false;
	
	@Bean
	@Scope("singleton")
	public IPayShield9000 getHsm() throws IOException, PayShield9000Exception {
		// Settings are read once when the bean is created. A non-numeric HSM_PORT or LMK_ID throws
		// NumberFormatException, and bean creation fails.
		return PayShield9000Utils.initHsm(
				settingService.getSettingValue("HSM_ADDRESS"), 
				Integer.parseInt(settingService.getSettingValue("HSM_PORT")), 
				PCI_HSM_COMPLIANCE, 
				Integer.parseInt(settingService.getSettingValue("LMK_ID")));
	}
}
