package ch.garlevan.app.wombat.dialer.containers;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * The dimensions of a logged call attempt (table log_d): list, trunk, server, endpoint, campaign
 * and run, each as id and name. Many LogFact rows share one LogDim. Two dimensions are equal when
 * runId, listId, trunkId, epId and campId match, the same key used to find the row on the
 * database; the id and the names are not compared.
 */
public class LogDim {

	int id;

	int listId;
	String listName;
	int trunkId;
	String trunkName;
	int astId;
	String astName;
	int epId;
	String epName;
	int campId;
	String campName;
	int runId;
	String runName;
	Date runStarted;


	public LogDim() {
		id = 0;
		listId = 0;
		listName = "";
		trunkId = 0;
		trunkName = "";
		astId = 0;
		astName = "";
		epId = 0;
		epName = "";
		campId = 0;
		campName = "";
		runId = 0;
		runName = "";
		runStarted = null;
	}


	/**
	 * A null list, trunk or endpoint leaves its ids at 0 and its names empty.
	 */
	public static LogDim build(HopperCampaign hc, CallList list, Trunk tr, EndPoint ep) {
		LogDim ld = new LogDim();

		if (list != null) {
			ld.setListId(list.getListId());
			ld.setListName(list.getName());
		}

		if (tr != null) {
			ld.setTrunkId(tr.getTrunkId());
			ld.setTrunkName(tr.getName());
			ld.setAstId(tr.getAstSrv().getAsteriskId());
			ld.setAstName(tr.getAstSrv().getServerDesc());
		}

		if (ep != null) {
			ld.setEpId(ep.getEpId());
			ld.setEpName(ep.getDescription());
		}

		ld.setCampId(hc.getCampaign().getCampaignId());
		ld.setCampName(hc.getCampaign().getName());

		ld.setRunId(hc.getHopId());
		ld.setRunName(hc.getHopName());
		ld.setRunStarted(hc.getCreatedOn());

		return ld;
	}


	/**
	 * Returns the persistent row equal to this one: from the cache if there, else the newest
	 * matching row on the database, else this object once saved. The result is cached.
	 */
	public LogDim associateOnDb(Session s, ExpirableHibernateCache cache) {
		LogDim ld = cache.get(this);
		if (ld == null) {
			ld = (LogDim) s.createCriteria(LogDim.class)
					.add(Restrictions.eq("runId", runId))
					.add(Restrictions.eq("listId", listId))
					.add(Restrictions.eq("trunkId", trunkId))
					.add(Restrictions.eq("epId", epId))
					.add(Restrictions.eq("campId", campId))
					.addOrder(Order.desc("id"))
					.setMaxResults(1)
					.uniqueResult();
			if (ld == null) {
				s.save(this);
				ld = this;
			}
			cache.put(this, ld);
		}
		return ld;
	}


	/**
	 * Getters are used on the other side, so a Hibernate proxy compares by its loaded values.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof LogDim)) {
			return false;
		}
		LogDim other = (LogDim) obj;
		return runId == other.getRunId()
				&& listId == other.getListId()
				&& trunkId == other.getTrunkId()
				&& epId == other.getEpId()
				&& campId == other.getCampId();
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 31 * hash + runId;
		hash = 31 * hash + listId;
		hash = 31 * hash + trunkId;
		hash = 31 * hash + epId;
		hash = 31 * hash + campId;
		return hash;
	}

	@Override
	public String toString() {
		return "LogDim #" + id + " run:" + runId + " list:" + listId + " trunk:" + trunkId
				+ " ep:" + epId + " camp:" + campId;
	}


	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getListId() {
		return listId;
	}

	public void setListId(int listId) {
		this.listId = listId;
	}

	public String getListName() {
		return listName;
	}

	public void setListName(String listName) {
		this.listName = listName;
	}

	public int getTrunkId() {
		return trunkId;
	}

	public void setTrunkId(int trunkId) {
		this.trunkId = trunkId;
	}

	public String getTrunkName() {
		return trunkName;
	}

	public void setTrunkName(String trunkName) {
		this.trunkName = trunkName;
	}

	public int getAstId() {
		return astId;
	}

	public void setAstId(int astId) {
		this.astId = astId;
	}

	public String getAstName() {
		return astName;
	}

	public void setAstName(String astName) {
		this.astName = astName;
	}

	public int getEpId() {
		return epId;
	}

	public void setEpId(int epId) {
		this.epId = epId;
	}

	public String getEpName() {
		return epName;
	}

	public void setEpName(String epName) {
		this.epName = epName;
	}

	public int getCampId() {
		return campId;
	}

	public void setCampId(int campId) {
		this.campId = campId;
	}

	public String getCampName() {
		return campName;
	}

	public void setCampName(String campName) {
		this.campName = campName;
	}

	public int getRunId() {
		return runId;
	}

	public void setRunId(int runId) {
		this.runId = runId;
	}

	public String getRunName() {
		return runName;
	}

	public void setRunName(String runName) {
		this.runName = runName;
	}

	public Date getRunStarted() {
		return runStarted;
	}

	public void setRunStarted(Date runStarted) {
		this.runStarted = runStarted;
	}


	/**
	 * Maps a dimension to its persistent row. Holds at most maxSize entries, dropping the least
	 * recently used; cleared whenever the session it was filled from goes away.
	 */
	public static class ExpirableHibernateCache {

		private final Map<LogDim, LogDim> map;

		public ExpirableHibernateCache(final int maxSize) {
			map = new LinkedHashMap<LogDim, LogDim>(16, 0.75f, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<LogDim, LogDim> eldest) {
					return size() > maxSize;
				}
			};
		}

		public LogDim get(LogDim key) {
			return map.get(key);
		}

		public void put(LogDim key, LogDim value) {
			map.put(key, value);
		}

		public void clear() {
			map.clear();
		}
	}
}
