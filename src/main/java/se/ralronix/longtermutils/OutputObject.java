/*
 * Holds the values taken from one job XML document; Gson writes each field under its Java name, or
 * under the hyphenated key its SerializedName annotation gives.
 */
package se.ralronix.longtermutils;

import com.google.gson.annotations.SerializedName;

public class OutputObject {
	public String queue;
	public String account;
	@SerializedName("execution-host")
	public String executionhost;
	public String name;
	public String manager;
	@SerializedName("swap-usage")
	public int swapusage;
	@SerializedName("memory-usage")
	public int memoryusage;
	@SerializedName("total-cpu-usage")
	public String totalcpuusage;
	public String status;
	@SerializedName("execution-time")
	public long executiontime;
	public String owner;
	public String id;
};
