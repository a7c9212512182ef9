-- The Norvenex app's database (PostgreSQL). Tables and columns are named exactly as the app's
-- @Serializable models spell them (PascalCase tables, camelCase columns, ids as text).
-- Column defaults equal the models' property defaults: supabase-kt leaves a property out of an
-- insert when it holds its default value, so the database must supply the same value.
-- The Supabase stand-in in stubs/ loads this file into a fresh database on start.

CREATE EXTENSION IF NOT EXISTS pgcrypto;

-- "c" + 24 lowercase hex characters, like the ids the app generates
CREATE FUNCTION gen_cuid() RETURNS text LANGUAGE sql AS
$$ SELECT 'c' || substr(encode(gen_random_bytes(24), 'hex'), 1, 24) $$;
-- The current time as an ISO-8601 UTC text, as the app writes timestamps
CREATE FUNCTION now_iso() RETURNS text LANGUAGE sql AS
$$ SELECT to_char(now() AT TIME ZONE 'UTC', 'YYYY-MM-DD"T"HH24:MI:SS.MS"Z"') $$;

CREATE TABLE "User" (
  "id"           text PRIMARY KEY DEFAULT gen_cuid(),
  "email"        text NOT NULL UNIQUE,
  "firstName"    text NOT NULL DEFAULT '',
  "lastName"     text NOT NULL DEFAULT '',
  "role"         text NOT NULL DEFAULT 'CUSTOMER',  -- CUSTOMER, OWNER, BARBER, RECEPTIONIST
  "isActive"     boolean NOT NULL DEFAULT true,
  "mobileNumber" text UNIQUE
);

CREATE TABLE "Customer" (
  "id"            text PRIMARY KEY DEFAULT gen_cuid(),  -- the same id as the user's
  "userId"        text REFERENCES "User"("id") ON DELETE CASCADE,
  "firstName"     text NOT NULL DEFAULT '',
  "lastName"      text NOT NULL DEFAULT '',
  "loyaltyPoints" integer NOT NULL DEFAULT 0,
  "mobileNumber"  text NOT NULL DEFAULT '',
  "customerCode"  text NOT NULL DEFAULT ('CUST-' || upper(substr(encode(gen_random_bytes(4), 'hex'), 1, 6))),
  "createdAt"     text NOT NULL DEFAULT now_iso(),
  "updatedAt"     text NOT NULL DEFAULT now_iso()
);

CREATE TABLE "Barber" (
  "id"           text PRIMARY KEY DEFAULT gen_cuid(),
  "barberCode"   text NOT NULL DEFAULT '',
  "firstName"    text NOT NULL,
  "lastName"     text NOT NULL,
  "mobileNumber" text NOT NULL DEFAULT '',
  "email"        text NOT NULL DEFAULT '',
  "userId"       text NOT NULL DEFAULT '',  -- the barber's login ("User".id), '' when none
  "imageUrl"     text,
  "status"       text NOT NULL DEFAULT 'Active'
);

CREATE TABLE "Service" (
  "id"              text PRIMARY KEY DEFAULT gen_cuid(),
  "name"            text NOT NULL,
  "price"           double precision NOT NULL,
  "durationMinutes" integer NOT NULL,
  "description"     text NOT NULL DEFAULT '',
  "isAvailable"     boolean NOT NULL DEFAULT true,
  "cancellationFee" double precision
);

-- Which barber offers which service: "A" = "Barber".id, "B" = "Service".id
CREATE TABLE "_BarberToService" (
  "A" text NOT NULL REFERENCES "Barber"("id") ON DELETE CASCADE,
  "B" text NOT NULL REFERENCES "Service"("id") ON DELETE CASCADE,
  PRIMARY KEY ("A", "B")
);

CREATE TABLE "Sale" (
  "id"                text PRIMARY KEY DEFAULT gen_cuid(),
  "saleCode"          text NOT NULL,
  "customerId"        text NOT NULL REFERENCES "Customer"("id"),
  "barberId"          text REFERENCES "Barber"("id"),
  "subtotal"          double precision NOT NULL,
  "discount"          double precision NOT NULL DEFAULT 0,
  "totalAmount"       double precision NOT NULL,
  "createdAt"         text NOT NULL DEFAULT now_iso(),
  "updatedAt"         text NOT NULL DEFAULT now_iso(),
  "cancelReason"      text,
  "source"            text NOT NULL DEFAULT 'BOOKING',
  "status"            text NOT NULL DEFAULT 'PENDING',
  "downPaymentStatus" text NOT NULL DEFAULT 'PENDING'  -- PENDING, PAID, FAILED, EXPIRED, CANCELLED
);

CREATE TABLE "SaleItem" (
  "id"        text PRIMARY KEY DEFAULT gen_cuid(),
  "saleId"    text NOT NULL REFERENCES "Sale"("id") ON DELETE CASCADE,
  "serviceId" text NOT NULL REFERENCES "Service"("id"),
  "quantity"  integer NOT NULL DEFAULT 1,
  "price"     double precision NOT NULL,
  "subtotal"  double precision NOT NULL
);

CREATE TABLE "Payment" (
  "id"                        text PRIMARY KEY DEFAULT gen_cuid(),
  "saleId"                    text REFERENCES "Sale"("id") ON DELETE CASCADE,
  "amount"                    double precision NOT NULL,
  "downPayment"               double precision NOT NULL,
  "discount"                  double precision NOT NULL DEFAULT 0,
  "method"                    text,
  "status"                    text NOT NULL,
  "paymentCode"               text,
  "gcashRefNo"                text,
  "screenshotUrl"             text,
  "paymongoCheckoutSessionId" text,
  "paymongoPaymentIntentId"   text,
  "paymongoPaymentId"         text,
  "createdAt"                 text NOT NULL DEFAULT now_iso(),
  "updatedAt"                 text NOT NULL DEFAULT now_iso()
);

CREATE TABLE "Appointment" (
  "id"              text PRIMARY KEY DEFAULT gen_cuid(),
  "createdAt"       text NOT NULL DEFAULT now_iso(),
  "updatedAt"       text NOT NULL DEFAULT now_iso(),
  "customerId"      text NOT NULL REFERENCES "Customer"("id"),
  "barberId"        text NOT NULL REFERENCES "Barber"("id"),
  "serviceId"       text NOT NULL REFERENCES "Service"("id"),
  "appointmentCode" text NOT NULL,
  "status"          text NOT NULL DEFAULT 'PENDING',  -- AppointmentStatus names
  "appointmentDate" text NOT NULL,                    -- e.g. 2026-05-11T00:00:00.000Z
  "startMinutes"    integer NOT NULL,                 -- minutes after midnight
  "endMinutes"      integer NOT NULL,
  "saleId"          text REFERENCES "Sale"("id") ON DELETE SET NULL
);

CREATE TABLE "Review" (
  "id"            text PRIMARY KEY DEFAULT gen_cuid(),
  "service"       text NOT NULL,
  "rating"        integer NOT NULL,
  "comment"       text,
  "createdAt"     text NOT NULL DEFAULT now_iso(),
  "updatedAt"     text NOT NULL DEFAULT now_iso(),
  "userId"        text NOT NULL REFERENCES "User"("id") ON DELETE CASCADE,
  "appointmentId" text REFERENCES "Appointment"("id") ON DELETE SET NULL,
  "saleId"        text REFERENCES "Sale"("id") ON DELETE SET NULL,
  "isAnonymous"   boolean NOT NULL DEFAULT false,
  "isVisible"     boolean NOT NULL DEFAULT false,
  "status"        text NOT NULL DEFAULT 'PENDING'
);

CREATE TABLE "BarberSchedule" (
  "id"        text PRIMARY KEY DEFAULT gen_cuid(),
  "barberId"  text NOT NULL REFERENCES "Barber"("id") ON DELETE CASCADE,
  "dayOfWeek" integer NOT NULL,  -- 0 = Sunday ... 6 = Saturday
  "startTime" integer NOT NULL,  -- minutes after midnight
  "endTime"   integer NOT NULL,
  "isDayOff"  boolean NOT NULL DEFAULT false,
  "createdAt" text NOT NULL DEFAULT now_iso(),
  "updatedAt" text NOT NULL DEFAULT now_iso()
);

CREATE TABLE "BarberAbsent" (
  "id"        text PRIMARY KEY DEFAULT gen_cuid(),
  "barberId"  text NOT NULL REFERENCES "Barber"("id") ON DELETE CASCADE,
  "date"      text NOT NULL,  -- e.g. 2026-05-20 00:00:00
  "reason"    text,
  "createdAt" text NOT NULL DEFAULT now_iso()
);

CREATE TABLE "LoyaltyCard" (
  "id"                 text PRIMARY KEY DEFAULT gen_cuid(),
  "stars"              integer NOT NULL DEFAULT 0,
  "status"             text NOT NULL DEFAULT 'ACTIVE',  -- ACTIVE, INACTIVE
  "createdAt"          text NOT NULL DEFAULT now_iso(),
  "updatedAt"          text NOT NULL DEFAULT now_iso(),
  "customerId"         text NOT NULL UNIQUE REFERENCES "Customer"("id") ON DELETE CASCADE,
  "fiveRewardRedeemed" boolean NOT NULL DEFAULT false
);

CREATE TABLE "LoyaltyCardSetting" (
  "id"                     text PRIMARY KEY DEFAULT gen_cuid(),
  "stickersPerTransaction" integer NOT NULL DEFAULT 1,
  "fiveStickerReward"      text NOT NULL DEFAULT '50% Off',
  "tenStickerReward"       text NOT NULL DEFAULT '100% Off',
  "createdAt"              text NOT NULL DEFAULT now_iso(),
  "updatedAt"              text NOT NULL DEFAULT now_iso()
);

CREATE TABLE "LoyaltyCardActivity" (
  "id"            text PRIMARY KEY DEFAULT gen_cuid(),
  "customerName"  text NOT NULL,
  "message"       text NOT NULL,
  "createdAt"     text NOT NULL DEFAULT now_iso(),
  "customerId"    text REFERENCES "Customer"("id") ON DELETE CASCADE,
  "serviceId"     text REFERENCES "Service"("id") ON DELETE SET NULL,
  "saleId"        text REFERENCES "Sale"("id") ON DELETE SET NULL,
  "appointmentId" text REFERENCES "Appointment"("id") ON DELETE SET NULL,
  "stickerNumber" integer
);

CREATE TABLE "AfterServicePhoto" (
  "id"            text PRIMARY KEY DEFAULT gen_cuid(),
  "appointmentId" text NOT NULL REFERENCES "Appointment"("id") ON DELETE CASCADE,
  "imageUrl"      text NOT NULL,
  "createdAt"     text NOT NULL DEFAULT now_iso()
);

-- The chat widget's answers; options holds its buttons: [{"label": ..., "value": <another key>}]
CREATE TABLE "ChatbotSetting" (
  "idx"       integer,
  "id"        text PRIMARY KEY DEFAULT gen_cuid(),
  "key"       text NOT NULL UNIQUE,
  "label"     text NOT NULL,
  "response"  text NOT NULL,
  "options"   jsonb,
  "createdAt" text DEFAULT now_iso(),
  "updatedAt" text DEFAULT now_iso()
);

CREATE TABLE "ContactUsMessages" (
  "id"        text PRIMARY KEY DEFAULT gen_cuid(),
  "name"      text NOT NULL,
  "email"     text NOT NULL,
  "message"   text NOT NULL,
  "createdAt" text NOT NULL DEFAULT now_iso()
);

-- One row: how many hours ahead a booking must start
CREATE TABLE "BookingSetting" (
  "id"          text PRIMARY KEY DEFAULT gen_cuid(),
  "cutoffHours" integer NOT NULL DEFAULT 2,
  "createdAt"   text NOT NULL DEFAULT now_iso(),
  "updatedAt"   text NOT NULL DEFAULT now_iso()
);
