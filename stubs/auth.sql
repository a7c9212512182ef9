-- The auth tables of the Supabase stand-in (stubs/supabase.js); a stand-in for Supabase's GoTrue
-- schema, not the real one. Loaded after src/main/sql/schema.sql and before seed.sql.
CREATE SCHEMA auth;

CREATE TABLE auth.users (
  id                 text PRIMARY KEY DEFAULT gen_random_uuid()::text,
  email              text NOT NULL UNIQUE,
  encrypted_password text NOT NULL,  -- bcrypt, checked with crypt()
  raw_user_meta_data jsonb NOT NULL DEFAULT '{}',
  created_at         timestamptz NOT NULL DEFAULT now(),
  updated_at         timestamptz NOT NULL DEFAULT now(),
  email_confirmed_at timestamptz DEFAULT now(),  -- the stand-in confirms at once
  last_sign_in_at    timestamptz
);

CREATE TABLE auth.refresh_tokens (
  token      text PRIMARY KEY,
  user_id    text NOT NULL REFERENCES auth.users(id) ON DELETE CASCADE,
  session_id text NOT NULL,
  revoked    boolean NOT NULL DEFAULT false,
  created_at timestamptz NOT NULL DEFAULT now()
);

-- As the real project's trigger does: a new auth user gets its "User" row (role CUSTOMER unless the
-- metadata names another) and, for customers, a "Customer" row with the same id.
CREATE FUNCTION auth.handle_new_user() RETURNS trigger LANGUAGE plpgsql AS $$
DECLARE
  m jsonb := NEW.raw_user_meta_data;
  r text := coalesce(m->>'role', 'CUSTOMER');
BEGIN
  INSERT INTO public."User" ("id", "email", "firstName", "lastName", "role", "mobileNumber")
  VALUES (NEW.id, NEW.email, coalesce(m->>'first_name', ''), coalesce(m->>'last_name', ''), r,
          nullif(m->>'mobile_number', ''));
  IF r = 'CUSTOMER' THEN
    INSERT INTO public."Customer" ("id", "userId", "firstName", "lastName", "mobileNumber")
    VALUES (NEW.id, NEW.id, coalesce(m->>'first_name', ''), coalesce(m->>'last_name', ''),
            coalesce(m->>'mobile_number', ''));
  END IF;
  RETURN NEW;
END $$;

CREATE TRIGGER on_auth_user_created AFTER INSERT ON auth.users
  FOR EACH ROW EXECUTE FUNCTION auth.handle_new_user();
