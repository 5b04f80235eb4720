-- Base schema of a new system: the tables as the 40 updates of WbtUpdater leave them
-- (dbversion 40), and the rows a new system starts with.
-- The installer (UploadDatabase) cuts this file on every semicolon and runs the pieces one by one
-- on a single connection: keep semicolons out of comments and strings.
SET FOREIGN_KEY_CHECKS = 0;

CREATE TABLE arch_users (
  user_id INT(11) NOT NULL AUTO_INCREMENT,
  login VARCHAR(50) NULL DEFAULT '',
  `PASSWORD` VARCHAR(200) NOT NULL DEFAULT '',
  pversion INT(11) NOT NULL DEFAULT '1',
  psalt VARCHAR(100) NOT NULL DEFAULT '',
  real_name VARCHAR(50) NULL DEFAULT '',
  abilitato TINYINT(4) NULL DEFAULT '0',
  email VARCHAR(50) NULL DEFAULT '',
  masterkey TINYINT(4) NULL DEFAULT '0',
  classe INT(11) NULL DEFAULT NULL,
  chiavi_utente TEXT NULL,
  n_logon INT(11) NULL DEFAULT '0',
  ultimo_logon DATETIME NULL DEFAULT NULL,
  commento VARCHAR(200) NULL DEFAULT '',
  token VARCHAR(50) NULL DEFAULT '',
  sys_dt_creazione DATETIME NULL,
  sys_user_creazione INT(11) NULL,
  sys_dt_modifica DATETIME NULL,
  sys_user_modifica INT(11) NULL,
  sys_optilock INT(11) NOT NULL DEFAULT '0',
  PRIMARY KEY (user_id),
  KEY by_login (login(10)),
  KEY by_email (email(10)),
  KEY FKE8ACA8DFADB59082 (sys_user_creazione),
  KEY FKE8ACA8DFF8F99862 (sys_user_modifica),
  KEY FKE8ACA8DFCD6A46F8 (classe),
  CONSTRAINT FKE8ACA8DFADB59082 FOREIGN KEY (sys_user_creazione) REFERENCES arch_users (user_id),
  CONSTRAINT FKE8ACA8DFF8F99862 FOREIGN KEY (sys_user_modifica) REFERENCES arch_users (user_id),
  CONSTRAINT FKE8ACA8DFCD6A46F8 FOREIGN KEY (classe) REFERENCES arch_classes (id_classe)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE arch_classes (
  id_classe INT(11) NOT NULL AUTO_INCREMENT,
  nome_classe VARCHAR(15) NULL DEFAULT '',
  des_classe VARCHAR(200) NULL DEFAULT '',
  chiavi TEXT NULL,
  sys_dt_creazione DATETIME NULL,
  sys_user_creazione INT(11) NULL,
  sys_dt_modifica DATETIME NULL,
  sys_user_modifica INT(11) NULL,
  sys_optilock INT(11) NOT NULL DEFAULT '0',
  PRIMARY KEY (id_classe),
  KEY FKABCBF93DADB59082 (sys_user_creazione),
  KEY FKABCBF93DF8F99862 (sys_user_modifica),
  CONSTRAINT FKABCBF93DADB59082 FOREIGN KEY (sys_user_creazione) REFERENCES arch_users (user_id),
  CONSTRAINT FKABCBF93DF8F99862 FOREIGN KEY (sys_user_modifica) REFERENCES arch_users (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE arch_syslog (
  log_id INT(11) NOT NULL AUTO_INCREMENT,
  session VARCHAR(255) NULL DEFAULT '',
  action INT(11) NOT NULL DEFAULT '0',
  text1 TEXT NULL,
  text2 TEXT NULL,
  text3 TEXT NULL,
  text4 TEXT NULL,
  sys_user_creazione INT(11) NULL,
  sys_dt_creazione DATETIME NULL,
  PRIMARY KEY (log_id),
  KEY FK29D99560ADB59082 (sys_user_creazione),
  CONSTRAINT FK29D99560ADB59082 FOREIGN KEY (sys_user_creazione) REFERENCES arch_users (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE arch_lic (
  id VARCHAR(200) NOT NULL,
  ek TEXT NOT NULL,
  es TEXT NOT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE dbversion (
  version_id INT(11) NOT NULL,
  lic_version VARCHAR(50) NOT NULL DEFAULT '',
  lic_approved VARCHAR(50) NOT NULL DEFAULT '',
  plex_id VARCHAR(50) NOT NULL DEFAULT '',
  PRIMARY KEY (version_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE astservers (
  asteriskId INT(11) NOT NULL AUTO_INCREMENT,
  address VARCHAR(255) NULL DEFAULT '',
  port INT(11) NOT NULL DEFAULT '5038',
  login VARCHAR(255) NULL DEFAULT '',
  password VARCHAR(255) NULL DEFAULT '',
  maxMsg INT(11) NOT NULL DEFAULT '1',
  msgEvery INT(11) NOT NULL DEFAULT '100',
  sys_user_creazione INT(11) NULL DEFAULT NULL,
  sys_dt_creazione DATETIME NULL,
  sys_user_modifica INT(11) NULL DEFAULT NULL,
  sys_dt_modifica DATETIME NULL,
  sys_optilock INT(11) NOT NULL DEFAULT '0',
  serverDesc VARCHAR(255) NULL DEFAULT '',
  serverType ENUM('ASTERISKAMI','FAKEAMI') NOT NULL DEFAULT 'ASTERISKAMI',
  securityKey VARCHAR(255) NULL DEFAULT '',
  PRIMARY KEY (asteriskId),
  KEY FKB2DDC8CEADB59082 (sys_user_creazione),
  KEY FKB2DDC8CEF8F99862 (sys_user_modifica),
  CONSTRAINT FKB2DDC8CEADB59082 FOREIGN KEY (sys_user_creazione) REFERENCES arch_users (user_id),
  CONSTRAINT FKB2DDC8CEF8F99862 FOREIGN KEY (sys_user_modifica) REFERENCES arch_users (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE trunks (
  trunkId INT(11) NOT NULL AUTO_INCREMENT,
  astId INT(11) NULL DEFAULT NULL,
  name VARCHAR(255) NULL DEFAULT '',
  dialstring VARCHAR(255) NULL DEFAULT '',
  capacity INT(11) NOT NULL DEFAULT '0',
  sys_dt_creazione DATETIME NULL,
  sys_user_creazione INT(11) NULL,
  sys_dt_modifica DATETIME NULL,
  sys_user_modifica INT(11) NULL,
  sys_optilock INT(11) NOT NULL DEFAULT '0',
  securityKey VARCHAR(255) NULL DEFAULT '',
  description VARCHAR(255) NOT NULL DEFAULT '',
  rlMaxMsg INT(11) NOT NULL DEFAULT '100',
  rlMsgEvery INT(11) NOT NULL DEFAULT '1000',
  PRIMARY KEY (trunkId),
  KEY FKCC6F793F8FED9BA1 (astId),
  KEY FKCC6F793FADB59082 (sys_user_creazione),
  KEY FKCC6F793FF8F99862 (sys_user_modifica),
  CONSTRAINT FKCC6F793F8FED9BA1 FOREIGN KEY (astId) REFERENCES astservers (asteriskId),
  CONSTRAINT FKCC6F793FADB59082 FOREIGN KEY (sys_user_creazione) REFERENCES arch_users (user_id),
  CONSTRAINT FKCC6F793FF8F99862 FOREIGN KEY (sys_user_modifica) REFERENCES arch_users (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE endpoints (
  epId INT(11) NOT NULL AUTO_INCREMENT,
  type ENUM('PHONE','QUEUE','API') NOT NULL DEFAULT 'PHONE',
  channelName VARCHAR(255) NULL DEFAULT '',
  astId INT(11) NULL DEFAULT NULL,
  maxChannels INT(11) NOT NULL DEFAULT '1',
  extension VARCHAR(255) NULL DEFAULT '',
  context VARCHAR(255) NULL DEFAULT '',
  sys_dt_creazione DATETIME NULL,
  sys_user_creazione INT(11) NULL,
  sys_dt_modifica DATETIME NULL,
  sys_user_modifica INT(11) NULL,
  sys_optilock INT(11) NOT NULL DEFAULT '0',
  boostFactor DOUBLE NOT NULL DEFAULT '1',
  maxWaitingCalls INT(11) NOT NULL DEFAULT '2',
  reverseDialing BIT(1) NULL DEFAULT b'0',
  stepwiseReverse BIT(1) NULL DEFAULT b'0',
  securityKey VARCHAR(255) NULL DEFAULT '',
  description VARCHAR(50) NOT NULL DEFAULT '',
  dial_find VARCHAR(50) NOT NULL DEFAULT '',
  dial_replace VARCHAR(50) NOT NULL DEFAULT '',
  PRIMARY KEY (epId),
  KEY FK911C957E8FED9BA1 (astId),
  KEY FK911C957EADB59082 (sys_user_creazione),
  KEY FK911C957EF8F99862 (sys_user_modifica),
  CONSTRAINT FK911C957E8FED9BA1 FOREIGN KEY (astId) REFERENCES astservers (asteriskId),
  CONSTRAINT FK911C957EADB59082 FOREIGN KEY (sys_user_creazione) REFERENCES arch_users (user_id),
  CONSTRAINT FK911C957EF8F99862 FOREIGN KEY (sys_user_modifica) REFERENCES arch_users (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE call_lists (
  listId INT(11) NOT NULL AUTO_INCREMENT,
  name VARCHAR(255) NULL DEFAULT '',
  sys_dt_creazione DATETIME NULL,
  sys_user_creazione INT(11) NULL,
  sys_dt_modifica DATETIME NULL,
  sys_user_modifica INT(11) NULL,
  sys_optilock INT(11) NOT NULL DEFAULT '0',
  isHidden BIT(1) NOT NULL DEFAULT b'0',
  securityKey VARCHAR(255) NULL DEFAULT '',
  PRIMARY KEY (listId),
  KEY FK72B48274ADB59082 (sys_user_creazione),
  KEY FK72B48274F8F99862 (sys_user_modifica),
  CONSTRAINT FK72B48274ADB59082 FOREIGN KEY (sys_user_creazione) REFERENCES arch_users (user_id),
  CONSTRAINT FK72B48274F8F99862 FOREIGN KEY (sys_user_modifica) REFERENCES arch_users (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE call_records (
  callId INT(11) NOT NULL AUTO_INCREMENT,
  listId INT(11) NULL DEFAULT NULL,
  number VARCHAR(255) NULL DEFAULT '',
  PRIMARY KEY (callId),
  KEY byNumber (number(10)),
  KEY FKCD4C0161B539CE56 (listId),
  CONSTRAINT FKCD4C0161B539CE56 FOREIGN KEY (listId) REFERENCES call_lists (listId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE call_record_attributes (
  call_record_id INT(11) NOT NULL,
  is_input BIT(1) NOT NULL DEFAULT b'1',
  attr_name VARCHAR(255) NULL DEFAULT '',
  attr_value TEXT NULL,
  KEY FK63F62E64B20F8738 (call_record_id),
  CONSTRAINT FK63F62E64B20F8738 FOREIGN KEY (call_record_id) REFERENCES call_records (callId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE campaigns (
  campaignId INT(11) NOT NULL AUTO_INCREMENT,
  name VARCHAR(255) NULL DEFAULT '',
  priority INT(11) NOT NULL DEFAULT '0',
  pace VARCHAR(255) NULL DEFAULT 'RUNNABLE',
  dial_timeout INT(11) NOT NULL DEFAULT '30000',
  dial_clid VARCHAR(255) NULL DEFAULT '',
  dial_account VARCHAR(255) NULL DEFAULT '',
  dial_pres VARCHAR(255) NULL DEFAULT '',
  addlLogging VARCHAR(255) NULL DEFAULT 'NO',
  pauseWhenFinished BIT(1) NOT NULL DEFAULT b'0',
  t_starthr VARCHAR(255) NULL DEFAULT '000000',
  t_endhr VARCHAR(255) NULL DEFAULT '235959',
  t_dow VARCHAR(255) NULL DEFAULT '1234567',
  maxCallLength INT(11) NOT NULL DEFAULT '0',
  batchSize INT(11) NOT NULL DEFAULT '100',
  sys_dt_creazione DATETIME NULL,
  sys_user_creazione INT(11) NULL,
  sys_dt_modifica DATETIME NULL,
  sys_user_modifica INT(11) NULL,
  sys_optilock INT(11) NOT NULL DEFAULT '0',
  http_notify VARCHAR(250) NOT NULL DEFAULT '',
  logging_alias VARCHAR(250) NULL DEFAULT '',
  securityKey VARCHAR(255) NULL DEFAULT '',
  autopause BIT(1) NOT NULL DEFAULT b'0',
  agentClid VARCHAR(255) NOT NULL DEFAULT '',
  email_addresses VARCHAR(255) NULL DEFAULT '',
  email_events VARCHAR(255) NULL DEFAULT '',
  i_boost_factor DOUBLE NOT NULL DEFAULT '1',
  i_pred_model VARCHAR(255) NOT NULL DEFAULT 'OFF',
  amd_trk VARCHAR(255) NOT NULL DEFAULT 'OFF',
  amd_parms VARCHAR(255) NOT NULL DEFAULT '',
  amd_audio_file VARCHAR(255) NOT NULL DEFAULT '',
  amd_fax_file VARCHAR(255) NOT NULL DEFAULT '',
  vars LONGTEXT NOT NULL,
  qmvars LONGTEXT NOT NULL,
  PRIMARY KEY (campaignId),
  KEY FKFD772163ADB59082 (sys_user_creazione),
  KEY FKFD772163F8F99862 (sys_user_modifica),
  CONSTRAINT FKFD772163ADB59082 FOREIGN KEY (sys_user_creazione) REFERENCES arch_users (user_id),
  CONSTRAINT FKFD772163F8F99862 FOREIGN KEY (sys_user_modifica) REFERENCES arch_users (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE campaigns_cl (
  cclId INT(11) NOT NULL AUTO_INCREMENT,
  cl INT(11) NULL DEFAULT NULL,
  complete BIT(1) NOT NULL DEFAULT b'0',
  highwater INT(11) NULL DEFAULT NULL,
  campaignId INT(11) NULL DEFAULT NULL,
  idx INT(11) NULL DEFAULT NULL,
  clType VARCHAR(255) NOT NULL DEFAULT 'CALL_LIST',
  PRIMARY KEY (cclId),
  KEY FKA57B0C5AA548B3C (campaignId),
  KEY FKA57B0C5F6F0CC86 (cl),
  KEY FKA57B0C5DFBBB4C5 (highwater),
  CONSTRAINT FKA57B0C5AA548B3C FOREIGN KEY (campaignId) REFERENCES campaigns (campaignId),
  CONSTRAINT FKA57B0C5F6F0CC86 FOREIGN KEY (cl) REFERENCES call_lists (listId),
  CONSTRAINT FKA57B0C5DFBBB4C5 FOREIGN KEY (highwater) REFERENCES call_records (callId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE campaigns_eps (
  campaignId INT(11) NOT NULL,
  epId INT(11) NOT NULL,
  KEY FK409E704CAA548B3C (campaignId),
  KEY FK409E704C6772487C (epId),
  CONSTRAINT FK409E704CAA548B3C FOREIGN KEY (campaignId) REFERENCES campaigns (campaignId),
  CONSTRAINT FK409E704C6772487C FOREIGN KEY (epId) REFERENCES endpoints (epId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE campaigns_tks (
  campaignId INT(11) NOT NULL,
  trunkId INT(11) NOT NULL,
  KEY FK409EA800AA548B3C (campaignId),
  KEY FK409EA800C8745322 (trunkId),
  CONSTRAINT FK409EA800AA548B3C FOREIGN KEY (campaignId) REFERENCES campaigns (campaignId),
  CONSTRAINT FK409EA800C8745322 FOREIGN KEY (trunkId) REFERENCES trunks (trunkId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE rsch_rules (
  rescheduleRuleId INT(11) NOT NULL AUTO_INCREMENT,
  status VARCHAR(255) NULL DEFAULT NULL,
  statusExt VARCHAR(255) NULL DEFAULT '',
  maxAttempts INT(11) NOT NULL DEFAULT '0',
  retryAfterS INT(11) NOT NULL DEFAULT '3600',
  mode VARCHAR(255) NULL DEFAULT 'FIXED',
  campaignId INT(11) NULL DEFAULT NULL,
  idx INT(11) NULL DEFAULT NULL,
  PRIMARY KEY (rescheduleRuleId),
  KEY FKB5A855DEAA548B3C (campaignId),
  CONSTRAINT FKB5A855DEAA548B3C FOREIGN KEY (campaignId) REFERENCES campaigns (campaignId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE disp_rules (
  dispositionId INT(11) NOT NULL AUTO_INCREMENT,
  on_state VARCHAR(255) NOT NULL,
  on_ext_state VARCHAR(255) NOT NULL,
  with_rtr_pend INT(11) NOT NULL,
  verb VARCHAR(255) NOT NULL,
  destination VARCHAR(255) NOT NULL,
  text LONGTEXT NOT NULL,
  defer_sec INT(11) NOT NULL,
  var_mode VARCHAR(255) NOT NULL,
  addl_vars VARCHAR(255) NOT NULL,
  campaignId INT(11) DEFAULT NULL,
  idx INT(11) DEFAULT NULL,
  PRIMARY KEY (dispositionId),
  KEY FKB43C781AAA548B3C (campaignId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE campaigns_oh (
  cohId INT(11) NOT NULL AUTO_INCREMENT,
  rule INT(11) DEFAULT NULL,
  PRIMARY KEY (cohId),
  KEY FKA57B235CD64DEB7 (rule),
  CONSTRAINT FKA57B235CD64DEB7 FOREIGN KEY (rule) REFERENCES open_hr (openingHourId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE campaigns_ohs (
  campaignId INT(11) NOT NULL,
  cohId INT(11) NOT NULL,
  idx INT(11) NOT NULL,
  PRIMARY KEY (campaignId, idx),
  KEY FK409E94DEAA548B3C (campaignId),
  KEY FK409E94DE963CD411 (cohId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE open_hr (
  openingHourId INT(11) NOT NULL AUTO_INCREMENT,
  sys_optilock INT(11) NOT NULL,
  sys_user_creazione INT(11) DEFAULT NULL,
  sys_user_modifica INT(11) DEFAULT NULL,
  sys_dt_creazione DATETIME DEFAULT NULL,
  sys_dt_modifica DATETIME DEFAULT NULL,
  name VARCHAR(255) NOT NULL,
  securityKey VARCHAR(255) NOT NULL,
  defaultMode VARCHAR(255) NOT NULL,
  comment VARCHAR(255) NOT NULL,
  hidden BIT(1) NOT NULL,
  PRIMARY KEY (openingHourId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE open_hr_rules (
  opening_rule_id INT(11) NOT NULL,
  rule_name VARCHAR(255) NOT NULL,
  on_dow VARCHAR(255) NOT NULL,
  from_dt DATE DEFAULT NULL,
  to_dt DATE DEFAULT NULL,
  from_hr VARCHAR(255) NOT NULL,
  to_hr VARCHAR(255) NOT NULL,
  is_open BIT(1) NOT NULL,
  bagId INT(11) NOT NULL,
  PRIMARY KEY (bagId),
  KEY FKEE50C7D796241512 (opening_rule_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE hopper (
  hopId INT(11) NOT NULL AUTO_INCREMENT,
  hopName VARCHAR(255) NULL DEFAULT '',
  runMode VARCHAR(255) NULL DEFAULT 'ERROR',
  campaign INT(11) NULL DEFAULT NULL,
  noOfCallListActive INT(11) NOT NULL DEFAULT '0',
  idOfLastCallRecord INT(11) NOT NULL DEFAULT '0',
  erc INT(11) NOT NULL DEFAULT '0',
  ertr INT(11) NOT NULL DEFAULT '0',
  tac INT(11) NOT NULL DEFAULT '0',
  tcc INT(11) NOT NULL DEFAULT '0',
  created DATETIME NULL DEFAULT NULL,
  completed DATETIME NULL DEFAULT NULL,
  last_call DATETIME NULL DEFAULT NULL,
  boost_factor DOUBLE NOT NULL DEFAULT '1',
  predictive_model VARCHAR(255) NOT NULL DEFAULT 'OFF',
  PRIMARY KEY (hopId),
  KEY byRunMode (runMode),
  KEY FKB7C8CC34F0908221 (campaign),
  CONSTRAINT FKB7C8CC34F0908221 FOREIGN KEY (campaign) REFERENCES campaigns (campaignId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE hop_calls (
  hopId INT(11) NOT NULL,
  hcId INT(11) NOT NULL DEFAULT '0',
  state VARCHAR(255) NULL DEFAULT 'UNKNOWN',
  cr INT(11) NULL DEFAULT NULL,
  trunk INT(11) NULL DEFAULT NULL,
  ep INT(11) NULL DEFAULT NULL,
  tst_schedule BIGINT(20) NOT NULL DEFAULT '0',
  tst_originate BIGINT(20) NOT NULL DEFAULT '0',
  tst_connect BIGINT(20) NOT NULL DEFAULT '0',
  tst_terminate BIGINT(20) NOT NULL DEFAULT '0',
  astChannel VARCHAR(255) NULL DEFAULT '',
  astUnique VARCHAR(255) NULL DEFAULT '',
  nRetry INT(11) NOT NULL DEFAULT '0',
  statusExt VARCHAR(255) NULL DEFAULT '',
  tstLastSeen BIGINT(20) NOT NULL DEFAULT '0',
  bagId CHAR(40) NOT NULL DEFAULT '',
  possiblyLost BIT(1) NOT NULL DEFAULT b'0',
  subEp VARCHAR(255) NULL DEFAULT '',
  bridgedChannel VARCHAR(255) NULL DEFAULT '',
  PRIMARY KEY (bagId),
  KEY FK12E6AE5F4D92BC9 (hopId),
  KEY FK12E6AE5F7BEA47F (cr),
  KEY FK12E6AE5FD8CE307 (trunk),
  KEY FK12E6AE5F6742BA21 (ep),
  CONSTRAINT FK12E6AE5F4D92BC9 FOREIGN KEY (hopId) REFERENCES hopper (hopId),
  CONSTRAINT FK12E6AE5F7BEA47F FOREIGN KEY (cr) REFERENCES call_records (callId),
  CONSTRAINT FK12E6AE5FD8CE307 FOREIGN KEY (trunk) REFERENCES trunks (trunkId),
  CONSTRAINT FK12E6AE5F6742BA21 FOREIGN KEY (ep) REFERENCES endpoints (epId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE campaigns_retries (
  hopId INT(11) NOT NULL,
  cr INT(11) NULL DEFAULT NULL,
  retry_Id INT(11) NOT NULL DEFAULT '0',
  comment VARCHAR(255) NULL DEFAULT '',
  retry INT(11) NOT NULL DEFAULT '0',
  scheduleAfter DATETIME NULL DEFAULT NULL,
  bagId CHAR(40) NOT NULL DEFAULT '',
  PRIMARY KEY (bagId),
  KEY FK8D449E6A4D92BC9 (hopId),
  KEY FK8D449E6A7BEA47F (cr),
  CONSTRAINT FK8D449E6A4D92BC9 FOREIGN KEY (hopId) REFERENCES hopper (hopId),
  CONSTRAINT FK8D449E6A7BEA47F FOREIGN KEY (cr) REFERENCES call_records (callId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE hop_lists (
  hopListId INT(11) NOT NULL,
  enabled BIT(1) NOT NULL,
  finished BIT(1) NOT NULL,
  list INT(11) NOT NULL,
  highWaterMark INT(11) NOT NULL,
  bagId CHAR(40) NOT NULL DEFAULT '',
  PRIMARY KEY (bagId),
  KEY FK1369401FF72370BB (list),
  KEY FK1369401F285E0067 (hopListId),
  CONSTRAINT FK1369401FF72370BB FOREIGN KEY (list) REFERENCES call_lists (listId),
  CONSTRAINT FK1369401F285E0067 FOREIGN KEY (hopListId) REFERENCES hopper (hopId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE log_d (
  id INT(11) NOT NULL AUTO_INCREMENT,
  listId INT(11) NULL DEFAULT NULL,
  listName VARCHAR(255) NULL DEFAULT NULL,
  trunkId INT(11) NULL DEFAULT NULL,
  trunkName VARCHAR(255) NULL DEFAULT NULL,
  astId INT(11) NULL DEFAULT NULL,
  astName VARCHAR(255) NULL DEFAULT NULL,
  epId INT(11) NULL DEFAULT NULL,
  epName VARCHAR(255) NULL DEFAULT NULL,
  campId INT(11) NULL DEFAULT NULL,
  campName VARCHAR(255) NULL DEFAULT NULL,
  runId INT(11) NULL DEFAULT NULL,
  runName VARCHAR(255) NULL DEFAULT NULL,
  runStarted DATETIME NULL DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE log_f (
  id INT(11) NOT NULL AUTO_INCREMENT,
  dimensions INT(11) NOT NULL,
  callId INT(11) NOT NULL,
  callNumber VARCHAR(255) NOT NULL,
  numberDialed VARCHAR(255) NOT NULL,
  attributes LONGTEXT NOT NULL,
  attempted DATETIME NOT NULL,
  waitPre INT(11) NOT NULL,
  waitAfter INT(11) NOT NULL,
  talk INT(11) NOT NULL,
  statusCode VARCHAR(255) NOT NULL,
  astChannel VARCHAR(255) NOT NULL,
  astUnique VARCHAR(255) NOT NULL,
  nRetry INT(11) NOT NULL,
  statusExt VARCHAR(255) NOT NULL,
  nextRetry INT(11) NOT NULL,
  wombatId VARCHAR(255) NOT NULL,
  subEp VARCHAR(255) NOT NULL,
  PRIMARY KEY (id),
  KEY byNumber (callNumber),
  KEY byCallId (callId),
  KEY FK625EE2BE27A3EB2 (dimensions),
  KEY byWombatId (wombatId),
  KEY byAstUnique (astUnique(20)),
  CONSTRAINT FK625EE2BE27A3EB2 FOREIGN KEY (dimensions) REFERENCES log_d (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE call_logs (
  logId INT(11) NOT NULL AUTO_INCREMENT,
  hopCamp INT(11) NULL DEFAULT NULL,
  listId INT(11) NULL DEFAULT NULL,
  callId INT(11) NULL DEFAULT NULL,
  attempted DATETIME NULL DEFAULT NULL,
  waitPre INT(11) NOT NULL DEFAULT '0',
  waitAfter INT(11) NOT NULL DEFAULT '0',
  talk INT(11) NOT NULL DEFAULT '0',
  trunk INT(11) NULL DEFAULT NULL,
  statusCode VARCHAR(255) NULL DEFAULT 'UNKNOWN',
  astUnique VARCHAR(255) NULL DEFAULT '',
  astChannel VARCHAR(255) NULL DEFAULT '',
  nRetry INT(11) NOT NULL DEFAULT '0',
  nextRetry INT(11) NOT NULL DEFAULT '0',
  statusExt VARCHAR(255) NULL DEFAULT '',
  wombatId INT(11) NOT NULL DEFAULT '0',
  subEp VARCHAR(255) NULL DEFAULT '',
  bridgedChannel VARCHAR(255) NULL DEFAULT '',
  PRIMARY KEY (logId),
  KEY byHopCamp (hopCamp),
  KEY FKC1A2CEF0B6380009 (callId),
  KEY FKC1A2CEF0D8CE307 (trunk),
  KEY FKC1A2CEF040363AEF (hopCamp),
  KEY FKC1A2CEF0B539CE56 (listId),
  CONSTRAINT FKC1A2CEF0B6380009 FOREIGN KEY (callId) REFERENCES call_records (callId),
  CONSTRAINT FKC1A2CEF0D8CE307 FOREIGN KEY (trunk) REFERENCES trunks (trunkId),
  CONSTRAINT FKC1A2CEF040363AEF FOREIGN KEY (hopCamp) REFERENCES hopper (hopId),
  CONSTRAINT FKC1A2CEF0B539CE56 FOREIGN KEY (listId) REFERENCES call_lists (listId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8;

SET FOREIGN_KEY_CHECKS = 1;

-- Rows of a new system. The licence terms are not approved yet (lic_approved is empty, so
-- WbtDbTester asks for the approval) and the plex id is written by SetPlexId.
INSERT INTO dbversion (version_id, lic_version, lic_approved, plex_id) VALUES (40, '', '', '');

INSERT INTO arch_classes (id_classe, nome_classe, des_classe, chiavi, sys_optilock) VALUES
  (1, 'ADMIN', 'Administrators', 'USER ADMIN RT SYSLOG REPORT LIST CAMP LICKEY V_WBT CTRL_WBT OPHR COPY', 0),
  (2, 'USERS', 'Users', 'USER RT REPORT LIST CAMP V_WBT OPHR COPY', 0);

INSERT INTO arch_users (user_id, login, `PASSWORD`, pversion, psalt, real_name, abilitato, email, masterkey,
    classe, chiavi_utente, n_logon, commento, token, sys_optilock) VALUES
  (1, 'admin', 'admin', 1, '', 'Administrator', 1, '', 1, 1, '', 0, '', '', 0);

INSERT INTO arch_lic (id, ek, es) VALUES ('DEMO070.1905457-3047986', '', '');
