import com.ralsarex.liov.pojo.harkcar.HackCarPojo;
import com.ralsarex.liov.util.harkcar.UtilHackCar;

import java.util.List;

/**
 * 违章查询示例
 * Arguments: plate type, plate, from date, to date (yyyy-MM-dd), the engine number's last digits.
 */
public class QueryViolations {
	
	public static void main(String[] args) {
		List<HackCarPojo> list = UtilHackCar.getHackCar(args[0], args[1], args[2], args[3], args[4]);
		// Null means the request failed; an unmatched vehicle gives an empty list instead, so only
		// null is reported as a failure.
		if (list == null) {
			System.err.println("The query failed");
			return;
		}
		for (HackCarPojo pojo : list) {
			System.out.println(pojo.getId() + "\t" + pojo.getLawlessTime() + "\t" + pojo.getLawlessAddr() + "\t"
					+ pojo.getLawlessActs() + "\t" + pojo.getLawlessMoney() + "\t" + pojo.getStatus());
		}
		System.out.println(list.size() + " violation(s)");
	}
}
