/*
 * A database row that marks one Server as a quick-connect choice. getServerList unwraps the rows
 * into their servers in list order, keeping null for any row whose server could not be loaded.
 */
package io.sydarix.vpn.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class QuickConnect extends BaseModel {

	public QuickConnect(Server server) {
		super();
		this.server = server;
	}
	
	public QuickConnect() {
		super();
	}

	long id;

	Server server;
	
	public static List<Server> getServerList(List<QuickConnect> qc) {
		List<Server> servers = new ArrayList<>();
		for(QuickConnect s : qc) {
			servers.add(s.server);
		}
		return servers;
	}

}
