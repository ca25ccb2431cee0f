package printer;

import Jack.WewinPrinterHelper.IService;

/**
 * Stand-in for the H50 printer's service, another app on the device that can't be had here: it
 * answers each call with a success text.
 */
public class H50Printer extends IService.Stub {
	@Override
	public String callMethodInService() {
		return "打印成功";
	}
}
