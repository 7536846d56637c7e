-- Stand-in for the host platforms' tables that the event mesh reads: the integration platform's
-- connections, data sources, web APIs, MQ publishers and servers, service flows and their
-- instances, and the process-flow (PBC) definitions. Each table's comment names its entity.

CREATE TABLE IF NOT EXISTS t_isc_database_link (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200)
);
COMMENT ON TABLE t_isc_database_link IS 'isc_database_link';

CREATE TABLE IF NOT EXISTS t_isc_data_source (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200),
    fconnection_type VARCHAR(50),
    fdblink_id BIGINT
);
COMMENT ON TABLE t_isc_data_source IS 'isc_data_source';

CREATE TABLE IF NOT EXISTS t_isc_apic_webapi (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200),
    furl VARCHAR(1000)
);
COMMENT ON TABLE t_isc_apic_webapi IS 'isc_apic_webapi';

CREATE TABLE IF NOT EXISTS t_isc_mq_server (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200)
);
COMMENT ON TABLE t_isc_mq_server IS 'isc_mq_server';

CREATE TABLE IF NOT EXISTS t_isc_mq_publisher (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200),
    fgroup_id BIGINT,
    fqueue VARCHAR(200)
);
COMMENT ON TABLE t_isc_mq_publisher IS 'isc_mq_publisher';

CREATE TABLE IF NOT EXISTS t_isc_service_flow (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200),
    fenable CHAR(1) DEFAULT '1',
    fis_released CHAR(1) DEFAULT '0',
    finputs VARCHAR(2000),
    foutputs VARCHAR(2000),
    fscript VARCHAR
);
COMMENT ON TABLE t_isc_service_flow IS 'isc_service_flow';

CREATE TABLE IF NOT EXISTS t_isc_sf_proc_inst (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fflowid BIGINT,
    fstatus VARCHAR(20),
    finputs VARCHAR,
    foutputs VARCHAR,
    fmessage VARCHAR,
    fstarttime TIMESTAMP,
    fendtime TIMESTAMP
);
COMMENT ON TABLE t_isc_sf_proc_inst IS 'isc_sf_proc_inst';

CREATE TABLE IF NOT EXISTS t_pbc_flow_def (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200),
    fcomment VARCHAR(1000)
);
COMMENT ON TABLE t_pbc_flow_def IS 'pbc_flow_def';
