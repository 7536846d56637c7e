-- The event mesh's tables. A table's comment names its entity ('kem_subscribe') or an entry of
-- one ('kem_subscribe.target_entry': fentryid row id, fid owner, fseq order); a column with a
-- foreign key to another entity's table is a reference to that entity.

CREATE TABLE IF NOT EXISTS t_kem_actiontype (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200)
);
COMMENT ON TABLE t_kem_actiontype IS 'kem_actiontype';

-- The target action types, one for each TargetHandle code; each is put in only where the table holds
-- neither its number nor its id, so rows already there are never changed.
INSERT INTO t_kem_actiontype (fid, fnumber, fname)
SELECT v.fid, v.fnumber, v.fname FROM (VALUES
    (1, 'restapi', 'Web API'),
    (2, 'mq', 'Message queue'),
    (3, 'iscsf', 'Service flow'),
    (4, 'msg', 'Message'),
    (5, 'script', 'Script'),
    (6, 'webhook', 'Webhook'),
    (7, 'pbc', 'Process flow')) AS v(fid, fnumber, fname)
WHERE NOT EXISTS (SELECT 1 FROM t_kem_actiontype a WHERE a.fnumber = v.fnumber OR a.fid = v.fid);

CREATE TABLE IF NOT EXISTS t_kem_event (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200),
    fenable CHAR(1) DEFAULT '1',
    feventtype VARCHAR(10),
    feventuuid VARCHAR(100),
    fbizobjectnumber VARCHAR(100),
    foperation VARCHAR(500),
    fdatasourceid BIGINT REFERENCES t_isc_data_source(fid)
);
COMMENT ON TABLE t_kem_event IS 'kem_event';

CREATE TABLE IF NOT EXISTS t_kem_event_data (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fseq INT,
    fpid BIGINT DEFAULT 0,
    fparaname VARCHAR(200),
    fparatype VARCHAR(50),
    fismultivalue CHAR(1) DEFAULT '0',
    fdata_example VARCHAR(2000)
);
COMMENT ON TABLE t_kem_event_data IS 'kem_event.data_entry';

CREATE TABLE IF NOT EXISTS t_kem_sub (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200),
    fdesc VARCHAR(500),
    fstatus CHAR(1) DEFAULT 'A',
    fenable CHAR(1) DEFAULT '1',
    feventid BIGINT REFERENCES t_kem_event(fid),
    feventdatasourceid BIGINT REFERENCES t_isc_data_source(fid),
    fsrcsubtype VARCHAR(10),
    fsrcsubid BIGINT,
    fretry INT DEFAULT 0,
    ftriggertype VARCHAR(10),
    fperiod INT,
    ftriggerperiod VARCHAR(10),
    ftargetappname VARCHAR(200),
    fcreator BIGINT,
    fisvid VARCHAR(50),
    fmatchscript VARCHAR,
    fmatchscript_tag VARCHAR
);
COMMENT ON TABLE t_kem_sub IS 'kem_subscribe';

CREATE TABLE IF NOT EXISTS t_kem_sub_target (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fseq INT,
    factiontype BIGINT REFERENCES t_kem_actiontype(fid),
    factionname VARCHAR(200),
    factionconfig_tag VARCHAR,
    faction_basetype VARCHAR(100),
    faction_basedata BIGINT
);
COMMENT ON TABLE t_kem_sub_target IS 'kem_subscribe.target_entry';

CREATE TABLE IF NOT EXISTS t_kem_sub_cond (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fseq INT,
    fleftbracket VARCHAR(20),
    fparaname VARCHAR(200),
    fcondtype VARCHAR(50),
    fparavalue VARCHAR(2000),
    frightbracket VARCHAR(20),
    fandor VARCHAR(10)
);
COMMENT ON TABLE t_kem_sub_cond IS 'kem_subscribe.subcond_entry';

CREATE TABLE IF NOT EXISTS t_kem_log (
    fid BIGINT PRIMARY KEY,
    fcost BIGINT DEFAULT 0,
    fstatus VARCHAR(10),
    fsubid BIGINT,
    fsubnumber VARCHAR(100),
    fsubname VARCHAR(200),
    fdatasourceid BIGINT,
    fdatasourcenumber VARCHAR(200),
    feventid BIGINT,
    feventnumber VARCHAR(100),
    feventname VARCHAR(200),
    fmsgid BIGINT,
    fsrcsubtype VARCHAR(10),
    factionname VARCHAR(2000),
    fusername VARCHAR(100)
);
COMMENT ON TABLE t_kem_log IS 'kem_log';

CREATE TABLE IF NOT EXISTS t_kem_nodelog (
    fid BIGINT PRIMARY KEY,
    flogid BIGINT,
    fnodetype VARCHAR(10),
    fcost BIGINT DEFAULT 0,
    fstatus VARCHAR(10),
    ferrorcode VARCHAR(40),
    fnodeid BIGINT,
    finput_tag VARCHAR,
    foutput_tag VARCHAR,
    fmessage_tag VARCHAR,
    fmessage VARCHAR(255),
    fhostip VARCHAR(40),
    fusername VARCHAR(50),
    fopdesc VARCHAR(200),
    factiontypeid BIGINT,
    fretrytype INT,
    fretryseq INT
);
COMMENT ON TABLE t_kem_nodelog IS 'kem_nodelog';

CREATE TABLE IF NOT EXISTS t_kem_queue (
    fid BIGINT PRIMARY KEY,
    ftype INT,
    fqueue VARCHAR(100),
    fdata VARCHAR,
    fstatus VARCHAR(10),
    fpriority INT,
    fscheduletime TIMESTAMP,
    fdeliverycount INT DEFAULT 0,
    fqueuetag VARCHAR(100),
    fsubid BIGINT,
    fsubinstanceid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fstarttime TIMESTAMP,
    fdeliveryhost VARCHAR(200),
    fctx VARCHAR,
    ferrmsg VARCHAR(500),
    fremark VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS t_kem_queue_worker (
    fid BIGINT PRIMARY KEY,
    fhost VARCHAR(200),
    factiveat TIMESTAMP
);
