-- Schema of the archive tables that the programs read and write. It loads into PostgreSQL and
-- into H2's Oracle mode (the Oracle stand-in). Tables that are filled by position
-- (nc_person, nc_rawdata, nc_deriveddata, nc_dataobject) keep their columns in that order.
create sequence uid_seq start with 1000;

create table nc_tableid (
  tablename varchar(64) primary key,
  tableid integer not null,
  owner integer not null,
  modtime timestamp not null,
  moduser integer not null
);

create table nc_person (
  uniqueid integer primary key,
  tableid integer,
  owner integer,
  modtime timestamp,
  moduser integer,
  first_name varchar(64),
  last_name varchar(64),
  email varchar(128)
);

create table nc_experiment (
  uniqueid integer primary key,
  tableid integer,
  owner integer,
  modtime timestamp,
  moduser integer,
  name varchar(255),
  description varchar(1024),
  contactperson integer,
  baseuri varchar(1024),
  isregressiondata boolean
);

create table nc_protocol (
  protocolversion integer,
  protocolid varchar(255),
  uniqueid integer primary key,
  tableid integer,
  owner integer,
  modtime timestamp,
  moduser integer,
  name varchar(255),
  description varchar(1024)
);

create table nc_researchgrouptype (
  uniqueid integer primary key,
  tableid integer,
  owner integer,
  modtime timestamp,
  moduser integer,
  name varchar(255),
  description varchar(1024)
);

create table nc_researchgroup (
  uniqueid integer primary key,
  tableid integer,
  owner integer,
  modtime timestamp,
  moduser integer,
  name varchar(255),
  description varchar(1024),
  nc_researchgrouptype_uniqueid integer,
  nc_experiment_uniqueid integer
);

create table nc_collectionequipment (
  uniqueid integer primary key,
  tableid integer,
  owner integer,
  modtime timestamp,
  moduser integer,
  make varchar(255),
  model varchar(255)
);

create table nc_visittype (
  visittype varchar(255),
  uniqueid integer primary key,
  tableid integer,
  owner integer,
  modtime timestamp,
  moduser integer,
  description varchar(1024)
);

create table nc_expsegment (
  segmentid integer,
  componentid integer,
  nc_experiment_uniqueid integer,
  subjectid varchar(64),
  owner integer,
  protocolversion integer,
  protocolid varchar(255)
);

create table nc_rawdata (
  uniqueid integer primary key,
  tableid integer,
  owner integer,
  modtime timestamp,
  moduser integer,
  tablename varchar(64),
  segmentid integer,
  componentid integer,
  nc_experiment_uniqueid integer,
  subjectid varchar(64),
  datauri varchar(1024),
  israw integer,
  protocolversion integer,
  protocolid varchar(255),
  isbad integer,
  provenance varchar(64),
  version varchar(16),
  ordinal integer
);

create table nc_deriveddata (
  uniqueid integer primary key,
  tableid integer,
  owner integer,
  modtime timestamp,
  moduser integer,
  tablename varchar(64),
  datauri varchar(1024),
  isversioned integer,
  provenance varchar(64),
  version varchar(16),
  segmentid integer,
  componentid integer,
  nc_experiment_uniqueid integer,
  subjectid varchar(64),
  isbad integer
);

create table nc_dataobject (
  uniqueid integer primary key,
  tableid integer,
  owner integer,
  modtime timestamp,
  moduser integer,
  tablename varchar(64),
  objectid integer,
  datatype varchar(16),
  description varchar(255)
);

insert into nc_tableid values ('NC_PROTOCOL', 10, 1, current_timestamp, 1);
insert into nc_tableid values ('NC_RESEARCHGROUPTYPE', 11, 1, current_timestamp, 1);
insert into nc_tableid values ('NC_RESEARCHGROUP', 12, 1, current_timestamp, 1);
insert into nc_tableid values ('NC_COLLECTIONEQUIPMENT', 13, 1, current_timestamp, 1);
insert into nc_tableid values ('NC_VISITTYPE', 14, 1, current_timestamp, 1);
insert into nc_tableid values ('NC_PERSON', 15, 1, current_timestamp, 1);
insert into nc_tableid values ('NC_EXPERIMENT', 16, 1, current_timestamp, 1);
