package Jack.WewinPrinterHelper;

// The H50 printer service's interface: Print calls it once a bind is answered.
interface IService {
	String callMethodInService();
}
