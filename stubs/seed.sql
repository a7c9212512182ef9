-- Seed data for local runs and tests of the stand-ins (loaded by supabase.js after schema.sql and
-- auth.sql). Logins (auth users; the trigger in auth.sql makes their "User" and "Customer" rows):
--   owner@norvenex.test / Owner#2026 (OWNER)      barber@norvenex.test / Barber#2026 (BARBER, Marco)
--   carla@norvenex.test / Carla#2026 (CUSTOMER)   dan@norvenex.test / Dan#2026 (CUSTOMER)
--   eli@norvenex.test / Eli#2026, faye@norvenex.test / Faye#2026 (customers who wrote reviews)
-- Helpers: u(n) = auth user n's id; id('sale', 1) = 'csale00000000000000000001' (25 characters);
-- d(n) = the appointment date n days from today in Manila; ts(n, h) = h o'clock Manila time that day, in UTC.
CREATE FUNCTION pg_temp.u(n int) RETURNS text LANGUAGE sql AS $$ SELECT 'a0000000-0000-4000-8000-00000000000' || n $$;
CREATE FUNCTION pg_temp.id(p text, n int) RETURNS text LANGUAGE sql AS $$ SELECT 'c' || p || lpad(n::text, 24 - length(p), '0') $$;
CREATE FUNCTION pg_temp.d(n int) RETURNS text LANGUAGE sql AS
$$ SELECT to_char((now() AT TIME ZONE 'Asia/Manila')::date + n, 'YYYY-MM-DD') || 'T00:00:00.000Z' $$;
CREATE FUNCTION pg_temp.ts(n int, h int) RETURNS text LANGUAGE sql AS
$$ SELECT to_char((now() AT TIME ZONE 'Asia/Manila')::date + n + make_interval(hours => h - 8), 'YYYY-MM-DD"T"HH24:MI:SS.000"Z"') $$;

INSERT INTO auth.users (id, email, encrypted_password, raw_user_meta_data)
SELECT pg_temp.u(n), e || '@norvenex.test', crypt(p, gen_salt('bf')),
       jsonb_strip_nulls(jsonb_build_object('first_name', f, 'last_name', l, 'mobile_number', m, 'role', r))
FROM (VALUES (1, 'owner', 'Owner#2026', 'Nora', 'Velasco', '09170000001', 'OWNER'),
             (2, 'barber', 'Barber#2026', 'Marco', 'Reyes', '09170000002', 'BARBER'),
             (3, 'carla', 'Carla#2026', 'Carla', 'Mendoza', '09171234567', NULL),
             (4, 'dan', 'Dan#2026', 'Dan', 'Villanueva', '09181234567', NULL),
             (5, 'eli', 'Eli#2026', 'Eli', 'Garcia', '09191234567', NULL),
             (6, 'faye', 'Faye#2026', 'Faye', 'Lim', '09201234567', NULL)) v(n, e, p, f, l, m, r)
ORDER BY n;
UPDATE "Customer" SET "customerCode" = 'CUST-00' || right("id", 1), "loyaltyPoints" = CASE WHEN "id" = pg_temp.u(3) THEN 2 ELSE 0 END;

INSERT INTO "Barber" ("id", "barberCode", "firstName", "lastName", "mobileNumber", "email", "userId") VALUES
  (pg_temp.id('barber', 1), 'BRB-001', 'Marco', 'Reyes', '09170000002', 'barber@norvenex.test', pg_temp.u(2)),
  (pg_temp.id('barber', 2), 'BRB-002', 'Jun', 'Santos', '09170000003', 'jun@norvenex.test', ''),
  (pg_temp.id('barber', 3), 'BRB-003', 'Paolo', 'Cruz', '09170000004', 'paolo@norvenex.test', '');

INSERT INTO "Service" ("id", "name", "price", "durationMinutes", "description") VALUES
  (pg_temp.id('service', 1), 'Classic Haircut', 250, 30, 'Cut, wash and style.'),
  (pg_temp.id('service', 2), 'Haircut & Beard Trim', 350, 45, 'A haircut with a shaped beard and clean neckline.'),
  (pg_temp.id('service', 3), 'Hot Towel Shave', 200, 30, 'A straight-razor shave with hot towels.'),
  (pg_temp.id('service', 4), 'Hair Color', 800, 90, 'Full color with a toner and blow-dry.'),
  (pg_temp.id('service', 5), 'Kids Haircut', 180, 30, 'For kids 12 and under.');

-- Marco: services 1-4; Jun: 1, 3, 5; Paolo: 1, 2, 4, 5
INSERT INTO "_BarberToService" ("A", "B")
SELECT pg_temp.id('barber', b), pg_temp.id('service', s)
FROM (VALUES (1, 1), (1, 2), (1, 3), (1, 4), (2, 1), (2, 3), (2, 5), (3, 1), (3, 2), (3, 4), (3, 5)) v(b, s);

-- 10:00-20:00 every day; day off: Marco Sunday (0), Jun Monday (1), Paolo Wednesday (3)
INSERT INTO "BarberSchedule" ("id", "barberId", "dayOfWeek", "startTime", "endTime", "isDayOff")
SELECT pg_temp.id('schedule', b * 10 + dow), pg_temp.id('barber', b), dow, 600, 1200, dow = (ARRAY[0, 1, 3])[b]
FROM generate_series(1, 3) b, generate_series(0, 6) dow;

INSERT INTO "BarberAbsent" ("id", "barberId", "date", "reason") VALUES
  (pg_temp.id('absent', 1), pg_temp.id('barber', 1), to_char((now() AT TIME ZONE 'Asia/Manila')::date + 10, 'YYYY-MM-DD') || ' 00:00:00', 'Seminar');

-- Appointments n (code APT-0000n): customer u, barber b, service s, status, day, start minute,
-- booked `booked` days from today; those with a sale (saleCode = the appointment code, as the app
-- writes it) have one sale item and a paid ₱150 downpayment.
CREATE TEMP TABLE ap (n int, u int, b int, s int, status text, day int, start int, booked int, sale bool);
INSERT INTO ap VALUES
  (1, 3, 1, 1, 'COMPLETED', -7, 600, -9, true),    -- Carla: completed and paid, not reviewed yet
  (2, 3, 2, 3, 'COMPLETED', -30, 660, -32, true),  -- Carla: completed, reviewed
  (3, 3, 3, 2, 'CANCELLED', -14, 900, -16, false), -- Carla: cancelled
  (4, 3, 1, 2, 'SCHEDULED', 3, 840, -1, true),     -- Carla: upcoming
  (5, 4, 1, 1, 'SCHEDULED', 0, 960, -2, true),     -- today: Dan with Marco at 16:00
  (6, 5, 1, 2, 'COMPLETED', -10, 720, -12, true),  -- Eli: reviewed
  (7, 5, 2, 1, 'COMPLETED', 0, 660, 0, true),      -- today: Eli with Jun at 11:00, done
  (8, 6, 3, 4, 'COMPLETED', -12, 780, -14, true),  -- Faye: reviewed through the sale
  (9, 6, 3, 5, 'CANCELLED', 0, 840, -3, false);    -- today: Faye with Paolo at 14:00, cancelled

INSERT INTO "Sale" ("id", "saleCode", "customerId", "barberId", "subtotal", "totalAmount", "createdAt", "updatedAt", "source", "status", "downPaymentStatus")
SELECT pg_temp.id('sale', n), 'APT-0000' || n, pg_temp.u(u), pg_temp.id('barber', b), sv."price", sv."price", pg_temp.ts(booked, 8),
       CASE ap.status WHEN 'COMPLETED' THEN pg_temp.ts(day, start / 60 + 1) ELSE pg_temp.ts(booked, 8) END,
       'BOOKING', CASE ap.status WHEN 'COMPLETED' THEN 'COMPLETED' ELSE 'PENDING' END, 'PAID'
FROM ap JOIN "Service" sv ON sv."id" = pg_temp.id('service', s) WHERE sale
UNION ALL  -- a walk-in sale today: Dan, Jun, Kids Haircut, cash
SELECT pg_temp.id('sale', 10), 'WLK-00010', pg_temp.u(4), pg_temp.id('barber', 2), 180, 180, pg_temp.ts(0, 10), pg_temp.ts(0, 10), 'WALK_IN', 'COMPLETED', 'PAID';

INSERT INTO "SaleItem" ("id", "saleId", "serviceId", "price", "subtotal")
SELECT pg_temp.id('saleitem', n), pg_temp.id('sale', n), pg_temp.id('service', s), sv."price", sv."price"
FROM (SELECT n, s FROM ap WHERE sale UNION ALL SELECT 10, 5) x JOIN "Service" sv ON sv."id" = pg_temp.id('service', s);

INSERT INTO "Payment" ("id", "saleId", "amount", "downPayment", "method", "status", "paymentCode", "createdAt", "updatedAt")
SELECT pg_temp.id('payment', right("id", 2)::int), "id", "totalAmount", CASE "source" WHEN 'WALK_IN' THEN 0 ELSE 150 END,
       CASE "source" WHEN 'WALK_IN' THEN 'CASH' ELSE 'PAYMONGO' END, 'PAID', 'PAY-' || "saleCode", "createdAt", "updatedAt"
FROM "Sale";

INSERT INTO "Appointment" ("id", "createdAt", "updatedAt", "customerId", "barberId", "serviceId", "appointmentCode", "status", "appointmentDate", "startMinutes", "endMinutes", "saleId")
SELECT pg_temp.id('appt', n), pg_temp.ts(booked, 8), CASE WHEN status IN ('COMPLETED', 'CANCELLED') THEN pg_temp.ts(day, start / 60 + 1) ELSE pg_temp.ts(booked, 8) END,
       pg_temp.u(u), pg_temp.id('barber', b), pg_temp.id('service', s), 'APT-0000' || n, status, pg_temp.d(day), start, start + sv."durationMinutes",
       CASE WHEN sale THEN pg_temp.id('sale', n) END
FROM ap JOIN "Service" sv ON sv."id" = pg_temp.id('service', s);

INSERT INTO "Review" ("id", "service", "rating", "comment", "createdAt", "updatedAt", "userId", "appointmentId", "saleId", "isAnonymous", "isVisible", "status") VALUES
  (pg_temp.id('review', 1), 'Haircut & Beard Trim', 5, 'Sharp fade and a clean beard line. Will be back!', pg_temp.ts(-9, 18), pg_temp.ts(-9, 18),
   pg_temp.u(5), pg_temp.id('appt', 6), NULL, false, true, 'APPROVED'),
  (pg_temp.id('review', 2), 'Hair Color', 4, 'Love the color, the wait was a bit long.', pg_temp.ts(-11, 20), pg_temp.ts(-11, 20),
   pg_temp.u(6), NULL, pg_temp.id('sale', 8), false, true, 'APPROVED'),
  (pg_temp.id('review', 3), 'Hot Towel Shave', 5, 'The most relaxing shave I have had.', pg_temp.ts(-29, 19), pg_temp.ts(-29, 19),
   pg_temp.u(3), pg_temp.id('appt', 2), NULL, false, true, 'APPROVED');

INSERT INTO "LoyaltyCardSetting" ("id", "stickersPerTransaction", "fiveStickerReward", "tenStickerReward") VALUES
  (pg_temp.id('loyaltysetting', 1), 1, 'Free Hot Towel Shave', 'Free Classic Haircut');
INSERT INTO "LoyaltyCard" ("id", "stars", "status", "createdAt", "updatedAt", "customerId") VALUES
  (pg_temp.id('loyaltycard', 1), 2, 'ACTIVE', pg_temp.ts(-30, 12), pg_temp.ts(-7, 11), pg_temp.u(3));
INSERT INTO "LoyaltyCardActivity" ("id", "customerName", "message", "createdAt", "customerId", "serviceId", "saleId", "appointmentId", "stickerNumber") VALUES
  (pg_temp.id('loyaltyact', 1), 'Carla Mendoza', 'Earned sticker #1 for Hot Towel Shave', pg_temp.ts(-30, 12),
   pg_temp.u(3), pg_temp.id('service', 3), pg_temp.id('sale', 2), pg_temp.id('appt', 2), 1),
  (pg_temp.id('loyaltyact', 2), 'Carla Mendoza', 'Earned sticker #2 for Classic Haircut', pg_temp.ts(-7, 11),
   pg_temp.u(3), pg_temp.id('service', 1), pg_temp.id('sale', 1), pg_temp.id('appt', 1), 2);

-- supabase.js stores a small PNG at this path when it loads the seed
INSERT INTO "AfterServicePhoto" ("id", "appointmentId", "imageUrl", "createdAt") VALUES
  (pg_temp.id('photo', 1), pg_temp.id('appt', 1),
   'http://127.0.0.1:54321/storage/v1/object/public/after-service-photos/seed/classic-haircut.png', pg_temp.ts(-7, 11));

INSERT INTO "ChatbotSetting" ("idx", "id", "key", "label", "response", "options")
SELECT idx, pg_temp.id('chatbot', idx), k, label, response, options::jsonb FROM (VALUES
  (1, 'greeting', 'Hello', 'Hi! I''m the Norvenex assistant. What would you like to know?',
   '[{"label": "Services & prices", "value": "services"}, {"label": "Our barbers", "value": "barbers"},
     {"label": "Opening hours", "value": "hours"}, {"label": "Location", "value": "location"},
     {"label": "How to book", "value": "booking"}, {"label": "Downpayment", "value": "payment"}]'),
  (2, 'services', 'Services & prices', 'Here are our services and prices:',
   '[{"label": "How to book", "value": "booking"}, {"label": "Back to menu", "value": "greeting"}]'),
  (3, 'barbers', 'Our barbers', 'Meet our barbers and their schedules:',
   '[{"label": "How to book", "value": "booking"}, {"label": "Back to menu", "value": "greeting"}]'),
  (4, 'hours', 'Opening hours', 'We are open every day from 10:00 AM to 8:00 PM.', '[{"label": "Back to menu", "value": "greeting"}]'),
  (5, 'location', 'Location', 'Find us at 123 Rizal Avenue, Makati City.', '[{"label": "Back to menu", "value": "greeting"}]'),
  (6, 'booking', 'How to book', 'Open the Book tab, choose a barber, a service, a date and a time, then pay the PHP 150 downpayment online.',
   '[{"label": "Downpayment", "value": "payment"}, {"label": "Back to menu", "value": "greeting"}]'),
  (7, 'payment', 'Downpayment', 'A PHP 150 downpayment secures your slot; the rest is paid at the shop. Downpayments are non-refundable.',
   '[{"label": "Back to menu", "value": "greeting"}]')) v(idx, k, label, response, options);

INSERT INTO "BookingSetting" ("id", "cutoffHours") VALUES (pg_temp.id('bookingsetting', 1), 2);
